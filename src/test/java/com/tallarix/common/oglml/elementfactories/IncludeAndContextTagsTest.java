/*
 * Opens layout resources through PanelFixture, waits for the root container to finish building,
 * then checks labels, bounds and contexts by id. Each test opens its own fixture in
 * try-with-resources, so the panel is closed when the test ends. Because elements appear after
 * open returns, every check is guarded by waitFor, which polls a condition built on
 * LayoutTagsTest.find. Two tests first copy resources into a temporary directory, so the included
 * file can be rewritten or written in encoded form beside the layout. Nested contexts are reached
 * through the "populatedContext" client property of a component, and top-level ids through the
 * root context.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static com.tallarix.common.oglml.elementfactories.LayoutTagsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.EncPanelUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The include, context, lookup and meta tags, built by the root container as the viewer builds
 * them.
 */
public class IncludeAndContextTagsTest {

	/**
	 * Casts whatever is registered under the id to JLabel, so an id that names another component
	 * type fails here with a ClassCastException rather than in an assertion.
	 */
	private static String text(PanelFixture panel, String id) {
		return ((JLabel) panel.byId(id)).getText();
	}

	/**
	 * The resource name is resolved relative to this class's package. Files.copy without options
	 * throws if the target already exists, so each target must be a fresh path in the temporary
	 * directory.
	 */
	private void copy(String resource, Path target) throws Exception {
		try (InputStream in = getClass().getResourceAsStream(resource)) {
			Files.copy(in, target);
		}
	}

	@Test
	public void includeBuildsAFileAnElementOfAFileInlineAndAnElementOfThisFile() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "include-tags.xml")) {
			// Both the "file#id" and "#id" forms are expected to register two labels each. The
			// loops below check every registered label, so waiting for only one of them would let
			// a late second label go unchecked.
			waitFor(() -> find(panel, "partLabel") != null && find(panel, "inlined") != null
					&& panel.container.getContext().getElementsById("pieceLabel").size() == 2
					&& panel.container.getContext().getElementsById("localLabel").size() == 2);
			assertEquals("from part", text(panel, "partLabel"));
			// the included root takes the include's place
			assertEquals(new Rectangle(0, 0, 150, 50), onEdt(() -> panel.byId("partLabel").getParent().getBounds()));
			// "file#id" builds only that element of the file, "#id" an element of this file
			for (Object piece : panel.container.getContext().getElementsById("pieceLabel"))
				assertEquals("piece", ((JLabel) piece).getText());
			for (Object local : panel.container.getContext().getElementsById("localLabel"))
				assertEquals("local", ((JLabel) local).getText());
			// inline="true" builds the included element in place of the include
			assertEquals("inline label", text(panel, "inlined"));
			// The inlined label sits at y 60 directly in the parent, showing that no wrapper
			// container is built in its place.
			assertEquals(new Rectangle(0, 60, 150, 20), onEdt(() -> panel.byId("inlined").getBounds()));
		}
	}

	@Test
	public void includeReloadsItsFileWhenReloadedById(@TempDir Path dir) throws Exception {
		// Both files go into the directory the layout is opened from, so the part lies beside the
		// layout.
		copy("reload-tags.xml", dir.resolve("reload-tags.xml"));
		copy("include-part.xml", dir.resolve("include-part.xml"));
		try (PanelFixture panel = PanelFixture.open(dir.resolve("reload-tags.xml").toString())) {
			waitFor(() -> find(panel, "partLabel") != null);
			assertEquals("from part", text(panel, "partLabel"));
			Path part = dir.resolve("include-part.xml");
			// The part is rewritten only after the first build, so "changed part" can only appear
			// through a reload.
			Files.writeString(part, Files.readString(part).replace("from part", "changed part"));
			// onEdt takes a value-returning lambda, hence the null. The click runs on the event
			// thread as Swing requires.
			onEdt(() -> {
				((AbstractButton) panel.byId("reload")).doClick();
				return null;
			});
			// find is checked again because the label may be missing for a moment while the
			// include rebuilds.
			waitFor(() -> find(panel, "partLabel") != null && "changed part".equals(text(panel, "partLabel")));
		}
	}

	@Test
	public void includeReadsTheEncodedPanelFormat(@TempDir Path dir) throws Exception {
		copy("reload-tags.xml", dir.resolve("reload-tags.xml"));
		try (InputStream in = getClass().getResourceAsStream("include-part.xml");
				OutputStream out = EncPanelUtils.getDefault().initOutputStream(Files.newOutputStream(dir.resolve("include-part.xml")), true)) {
			in.transferTo(out);
		}
		try (PanelFixture panel = PanelFixture.open(dir.resolve("reload-tags.xml").toString())) {
			waitFor(() -> find(panel, "partLabel") != null);
			assertEquals("from part", text(panel, "partLabel"));
		}
	}

	@Test
	public void contextKeepsTheIdsThatStartWithADotToItself() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "context-tags.xml")) {
			waitFor(() -> find(panel, "outer") != null);
			IStyledElementContext<Component> root = panel.container.getContext();
			// The root answers null, not an empty collection, for an id that starts with a dot,
			// because each context keeps such ids to itself.
			assertNull(root.getElementsById(".same"));
			// each label is found under ".same" in its own context only
			JLabel inC2 = (JLabel) ((JComponent) panel.byId("outer")).getParent().getComponent(0);
			assertEquals("in c2", inC2.getText());
			// "populatedContext" is the client property holding the context a component was built
			// in.
			IStyledElementContext<?> c2 = (IStyledElementContext<?>) inC2.getClientProperty("populatedContext");
			assertEquals(1, c2.getElementsById(".same").size());
			assertSame(inC2, c2.getElementsById(".same").iterator().next());
			// Ordinary ids such as "outer" are still found in the nested context alongside the
			// dotted one.
			assertSame(panel.byId("outer"), c2.getElementsById("outer").iterator().next());
			IStyledElementContext<?> c1 = (IStyledElementContext<?>) ((JComponent) panel.byId("c1")).getClientProperty("populatedContext");
			// The two labels share the id ".same" but belong to different context objects, so each
			// one resolves to its own label.
			assertNotSame(c1, c2);
			assertEquals("in c1", ((JLabel) c1.getElementsById(".same").iterator().next()).getText());
		}
	}

	@Test
	public void lookupEntriesResolveInAttributesByScopeAndFromAFile() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "lookup-tags.xml")) {
			waitFor(() -> find(panel, "innerShared") != null);
			assertEquals("Shared value", text(panel, "shared"));
			assertEquals("Private value", text(panel, "private"));
			// scope="private" without an id keeps nothing
			assertEquals("[]", text(panel, "dropped"));
			assertEquals("File value", text(panel, "fromFile"));
			// an inner table hides the outer one inside its container only
			assertEquals("Inner value", text(panel, "innerShared"));
			assertEquals("Shared value", text(panel, "sharedAgain"));

			// attributes="true" stores the entries in the context, at window or local scope
			IStyledElementContext<Component> root = panel.container.getContext();
			// The window-scope attribute lands on the root context. The local one does not, and is
			// found only in the inner container's context.
			assertEquals("W", root.getAttribute("windowAttribute"));
			assertNull(root.getAttribute("localAttribute"));
			IStyledElementContext<?> inner = (IStyledElementContext<?>) ((JComponent) panel.byId("innerShared")).getClientProperty("populatedContext");
			assertEquals("L", inner.getAttribute("localAttribute"));
		}
	}

	@Test
	public void metaChildrenTakeEffectWithoutAComponent() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "lookup-tags.xml")) {
			waitFor(() -> find(panel, "metaStyled") != null);
			assertEquals("Shared value", text(panel, "shared"));
			assertEquals(Color.BLUE, panel.byId("metaStyled").getBackground());
			assertNull(find(panel, "metaLabel"));
			// seven labels and containers; the meta tag adds nothing of its own
			assertEquals(7, onEdt(() -> panel.byId("shared").getParent().getComponentCount()));
		}
	}
}
