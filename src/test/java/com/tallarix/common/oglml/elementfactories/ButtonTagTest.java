/*
 * Opens button-tag.xml, presses buttons on the Swing thread and polls the panel.objects scope,
 * where the buttons' task scripts store their results. The first test covers the four button
 * types, task order and pauses, selection after a press, a GPI trigger and a task added through
 * the button's ITaskAcceptor. The second shows that a task that throws is printed to standard
 * output, while the task after it and later presses still run.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.utils.ITaskAcceptor;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The button tag: its types, its task children (with pauses between them), GPI triggers and tasks
 * added later through its task acceptor.
 */
public class ButtonTagTest {

	/**
	 * Reads one panel.objects value on the Swing thread.
	 */
	private static Object object(PanelFixture panel, String key) throws Exception {
		return onEdt(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key));
	}

	/**
	 * Clicks the button on the Swing thread; the component must be an AbstractButton.
	 */
	private static void press(Component button) throws Exception {
		onEdt(() -> {
			((AbstractButton) button).doClick();
			return null;
		});
	}

	@Test
	public void typesPressTasksInOrderWithPausesGpiAndAddedTasks() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "button-tag.xml")) {
			// assertSame on the class requires these exact Swing classes, not subclasses.
			assertSame(JButton.class, panel.byId("push").getClass());
			assertSame(JToggleButton.class, panel.byId("toggle").getClass());
			assertSame(JCheckBox.class, panel.byId("check").getClass());
			assertSame(JRadioButton.class, panel.byId("radio").getClass());

			press(panel.byId("push"));
			// Once "a" is stored the pause is running; 100 ms later, b has still not been
			// appended.
			waitFor(() -> "a".equals(panel.container.getContext().getNamedScopeAttribute("panel.objects", "seq")));
			Thread.sleep(100);
			assertEquals("a", object(panel, "seq"), "the pause holds the next task back");
			// the second pause's condition is false, so it does not wait its 60 s
			waitFor(() -> "abc".equals(panel.container.getContext().getNamedScopeAttribute("panel.objects", "seq")));

			// Each is pressed once; check began selected, so its single press leaves it false.
			for (String id : new String[] { "toggle", "check", "radio" })
				press(panel.byId(id));
			waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", "radio") != null);
			assertEquals(Boolean.TRUE, object(panel, "toggle"));
			assertEquals(Boolean.FALSE, object(panel, "check"), "toggled=\"true\" started it selected");
			assertEquals(Boolean.TRUE, object(panel, "radio"));

			press(panel.byId("fire"));
			waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", "gpi") != null);
			assertEquals("GPIEvent", object(panel, "gpi"));
			// The panel's local GPI service holds the name Trigger One for trig1.
			assertEquals("Trigger One", OGScriptElementFactory.getLocalGPIService(panel.container.getContext(), false).getNameForTrigger("trig1"));

			IStyledElementContext<Component> root = panel.container.getContext();
			onEdt(() -> {
				// The button exposes its task acceptor as a client property.
				ITaskAcceptor acceptor = (ITaskAcceptor) ((JComponent) panel.byId("fire")).getClientProperty(ITaskAcceptor.ADD_TASK_ACCEPTOR_CLIENT_PROPERTY);
				acceptor.addTask("ogscript", "ogscript.putObject('added', 'ran');", true);
				return null;
			});
			assertTrue(root.isDirty(), "adding a task marks the panel changed");
			// The press after addTask runs the added task along with the existing ones.
			press(panel.byId("fire"));
			waitFor(() -> "ran".equals(root.getNamedScopeAttribute("panel.objects", "added")));
		}
	}

	@Test
	public void aTaskThatThrowsIsReportedAndTheNextTaskAndPressStillRun() throws Exception {
		// The task error is printed to standard output, so the stream is swapped once the panel is
		// open and restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try (PanelFixture panel = PanelFixture.open(getClass(), "button-tag.xml")) {
			// Autoflush puts each printed line into the buffer at once.
			System.setOut(new PrintStream(captured, true, "UTF-8"));
			press(panel.byId("bad"));
			// Two presses: "2" in after shows that the task following the throwing one ran on both
			// presses.
			press(panel.byId("bad"));
			waitFor(() -> "2".equals(panel.container.getContext().getNamedScopeAttribute("panel.objects", "after")));
		} finally {
			System.setOut(out);
		}
		// The buffer is read after standard output is restored and the panel closed.
		String report = captured.toString("UTF-8");
		assertTrue(report.contains("OGScript exception") && report.contains("boom"), report);
	}
}
