/*
 * Checks the oglml root, the baseurl tag and the display tags, and supplies find, which the
 * sibling tag tests import. find returns null instead of throwing, so it can serve directly as a
 * waitFor condition while building is still under way. imageView walks the text view tree of an
 * editor pane to reach the ImageView that actually loaded an image, and paint renders a component
 * off screen so that single pixels can be checked. Swing state is read inside onEdt.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.widgets.HTMLSnippetPane;
import com.tallarix.common.oglml.widgets.ImagePane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.View;
import javax.swing.text.html.ImageView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The oglml root, the baseurl tag and the display tags (blank, label, image, lines), built by the
 * root container as the viewer builds them.
 */
public class LayoutTagsTest {

	/**
	 * getElementsById may return null for an unknown id, and entries that are not Components are
	 * skipped. The first Component found is returned, so with duplicate ids the order of the
	 * collection decides which one comes back.
	 */
	static Component find(PanelFixture panel, String id) {
		Collection<Object> found = panel.container.getContext().getElementsById(id);
		if (found != null)
			for (Object obj : found)
				if (obj instanceof Component)
					return (Component) obj;
		return null;
	}

	/**
	 * Searches depth-first in child order and returns the first ImageView met, or null if the tree
	 * holds none.
	 */
	private static ImageView imageView(View view) {
		if (view instanceof ImageView)
			return (ImageView) view;
		for (int i = 0; i < view.getViewCount(); i++) {
			ImageView found = imageView(view.getView(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static ImageView imageView(Component pane) {
		// Starts from the root view the pane's UI delegate builds. The pane must be a JEditorPane,
		// and callers run this inside onEdt.
		return imageView(((JEditorPane) pane).getUI().getRootView((JEditorPane) pane));
	}

	private static BufferedImage paint(JComponent comp) {
		// Uses the component's current size, so it must already be laid out, since a zero width or
		// height makes the BufferedImage constructor throw. The ARGB image starts fully
		// transparent, which lets callers read alpha 0 as "not painted".
		BufferedImage image = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		comp.paint(g);
		g.dispose();
		return image;
	}

	@Test
	public void oglmlBaseurlAndTheBaseurlTagResolveRelativeSources(@TempDir Path dir) throws Exception {
		// the layout lies elsewhere, with an absolute baseurl into the test resources
		String layout = new String(getClass().getResourceAsStream("layout-tags.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replace("@BASE@", getClass().getResource("tags/").toExternalForm());
		Path file = Files.writeString(dir.resolve("layout-tags.xml"), layout);
		try (PanelFixture panel = PanelFixture.open(file.toString())) {
			waitFor(() -> find(panel, "inTags") != null && find(panel, "after") != null);
			// the include and the image before the baseurl tag resolve against the oglml baseurl
			assertEquals("in tags", ((JLabel) panel.byId("inTags")).getText());
			ImageView before = onEdt(() -> imageView(panel.byId("before")));
			// The URL is passed as the failure message, so a failed suffix check shows the URL
			// that was actually resolved.
			assertTrue(before.getImageURL().toString().endsWith("/elementfactories/tags/dot.png"), before.getImageURL().toString());
			// the baseurl tag moves the base for what follows it
			ImageView after = onEdt(() -> imageView(panel.byId("after")));
			assertTrue(after.getImageURL().toString().endsWith("/elementfactories/tags/more/dot.png"), after.getImageURL().toString());
			// The image widths, 6 and 3, tell the two dot.png files apart. This proves each image
			// was really loaded from its folder, not only that the URL string was right.
			waitFor(() -> before.getImage() != null && before.getImage().getWidth(null) == 6);
			waitFor(() -> after.getImage() != null && after.getImage().getWidth(null) == 3);
		}
	}

	@Test
	public void blankLabelImageAndLinesShowWhatTheirFactoriesBuild() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "display-tags.xml")) {
			waitFor(() -> find(panel, "corner") != null);
			// All Swing reads run in one onEdt block, and it returns null because onEdt expects a
			// value.
			onEdt(() -> {
				JPanel blank = (JPanel) panel.byId("blank");
				assertEquals(new Dimension(30, 12), blank.getPreferredSize());
				assertFalse(blank.isOpaque());

				JLabel named = (JLabel) panel.byId("named");
				assertEquals("By name", named.getText());
				assertEquals(SwingConstants.RIGHT, named.getHorizontalAlignment());
				assertEquals("By text", ((JLabel) panel.byId("texted")).getText());
				JLabel head = (JLabel) panel.byId("head");
				assertTrue(head.isOpaque());
				assertTrue((head.getFont().getStyle() & Font.BOLD) != 0);

				HTMLSnippetPane html = assertInstanceOf(HTMLSnippetPane.class, panel.byId("htmlText"));
				assertEquals("Bold", html.getDocument().getText(0, html.getDocument().getLength()).trim());
				assertTrue(html.getText().contains("<b>Bold</b>"), html.getText());

				ImagePane image = (ImagePane) panel.byId("image");
				assertEquals("tags/dot.png", image.getSrc());
				assertEquals("40", image.getWidthStr());
				assertEquals("30", image.getHeightStr());
				assertTrue(imageView(image).getImageURL().toString().endsWith("/elementfactories/tags/dot.png"));

				// a percent line of thickness 5 across the middle, in the style's colour
				BufferedImage line = paint((JComponent) panel.byId("line"));
				// The pixel at (50,10) lies inside the painted line, while the pixel at (50,1) has
				// alpha 0. This shows the line keeps to its thickness near the middle instead of
				// filling the height.
				assertEquals(Color.RED.getRGB(), line.getRGB(50, 10));
				assertEquals(0, line.getRGB(50, 1) >>> 24);

				// pixel points with arrows: the size takes in the arrow heads, and without
				// diagonals="true" the step runs along the edge instead of across
				JComponent corner = (JComponent) panel.byId("corner");
				// 47 by 37 is the preferred size, which includes room for the arrow heads.
				assertEquals(new Dimension(47, 37), corner.getPreferredSize());
				BufferedImage cornerImage = paint(corner);
				// A pixel on the top edge is painted, while (20,15) inside the shape is not, so
				// the step follows the edge.
				assertTrue((cornerImage.getRGB(20, 0) >>> 24) > 0);
				assertEquals(0, cornerImage.getRGB(20, 15) >>> 24);
				return null;
			});
		}
	}

	@Test
	public void aMalformedElementShowsAsTheRedErrorLabelAndTheRestStillBuilds() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "error-tags.xml")) {
			waitFor(() -> find(panel, "afterBad") != null);
			// The malformed element's id still names a component, namely the error label built in
			// its place. That label starts with the tag name and names the exception that was
			// thrown.
			JLabel error = (JLabel) panel.byId("badMemory");
			assertEquals(Color.RED, error.getForeground());
			assertTrue(error.getText().startsWith("<memory"), error.getText());
			assertTrue(error.getText().contains("NumberFormatException"), error.getText());
			assertEquals("still here", ((JLabel) panel.byId("afterBad")).getText());
		}
	}
}
