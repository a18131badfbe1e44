/*
 * Opens whole panels through PanelFixture and checks them from the test thread, polling with
 * waitFor for anything that onload scripts or event handlers set later. The first test drives the
 * button and a label click of the hello.xml example. The second checks string fixers, attribute
 * scopes and that rebuilding part of a panel does not run onload again. The third builds a device
 * context.
 */
package com.tallarix.common.oglml;

import static com.tallarix.common.oglml.PanelFixture.click;
import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

public class OGLMLContainerTest {

	/**
	 * Callers must pass a JLabel; any other component fails the cast.
	 */
	private static String text(Component comp) {
		return ((JLabel) comp).getText();
	}

	@Test
	public void exampleBuildsAndItsButtonAndHandlersWork() throws Exception {
		try (PanelFixture panel = PanelFixture.open("examples/hello.xml")) {
			JLabel greeting = (JLabel) panel.byId("greeting");
			assertEquals("Not pressed yet", text(greeting));
			// The status text is set by an onload script after the build, so it is polled.
			waitFor(() -> "Loaded: click me".equals(text(panel.byId("status"))));

			onEdt(() -> {
				((AbstractButton) panel.byId("press")).doClick();
				return null;
			});
			waitFor(() -> "Button pressed".equals(greeting.getText()));

			// The status label reacts to mouse events rather than actions, so a full press,
			// release and click sequence is dispatched.
			click(panel.byId("status"));
			waitFor(() -> "Clicked".equals(text(panel.byId("status"))));
		}
	}

	@Test
	public void onloadRunsOnceAndScopesAndFixersFollowTheContexts() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "start.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			waitFor(() -> root.getNamedScopeAttribute("panel.objects", "loads") != null);
			assertEquals("Hello", text(panel.byId("inside")));

			IStyledElementContext<?> sub = (IStyledElementContext<?>) ((JComponent) panel.byId("inside")).getClientProperty("populatedContext");
			// %const['greeting']% reads the lookup value and %eval[1+2]% evaluates to 3, giving
			// "Hello 3".
			assertEquals("Hello 3", StringFixerRegistry.getSingleton().fixID("%const['greeting']% %eval[1+2]%", sub));
			assertEquals("3 and 6", StringFixerRegistry.getSingleton().fixID("%eval[1+2]% and %eval[2*3]%", sub));
			assertEquals("3 and 6", BasicIDFixer.fix("%eval[1+2]% and %eval[2*3]%", sub));

			// A local attribute stays in the sub-context, while a window attribute is seen from
			// the root as well.
			sub.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "local", "x");
			sub.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "window", "y");
			assertNull(root.getAttribute("local"));
			assertEquals("y", root.getAttribute("window"));
			assertEquals("x", sub.getAttribute("local"));

			// The old component is kept so that its replacement can be detected.
			Component inside = panel.byId("inside");
			onEdt(() -> {
				Component inner = panel.byId("inner");
				root.rebuild(inner, new RebuildEvent(inner));
				return null;
			});
			waitFor(() -> panel.byId("inside") != inside);
			// The empty call returns only after Swing events queued before it have run, so the
			// count is read after any work the rebuild queued.
			onEdt(() -> null);
			// loads is still 1, so the rebuild did not run onload a second time.
			assertEquals(1, ((Number) root.getNamedScopeAttribute("panel.objects", "loads")).intValue());
		}
	}

	@Test
	public void deviceContextTypeBuildsItsChildren() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "device.xml")) {
			assertEquals("inside a device context", text(panel.byId("deviceLabel")));
		}
	}
}
