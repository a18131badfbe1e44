/*
 * Drives a wizard defined in wizard-tag.xml through a PanelFixture. An inline wizard is stepped
 * through its pages by clicking its buttons on the event dispatch thread, and the attributes its
 * script sets in the "panel.objects" scope are checked after each step. A dialog wizard is then
 * opened twice from a button, once to be finished and once to be cancelled. find is a depth-first
 * search over showing components that press and the test both use, and openDialog clicks the
 * opener and polls the open windows for the dialog titled "Open".
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.wizard.RossWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The wizard tag: inline pages with their buttons, tabs, progress bar and help, a script model,
 * and a wizard opened in a dialog from its button.
 */
public class WizardTagTest {

	/**
	 * Searches depth-first and returns the first showing component of the type whose trimmed
	 * button text or exact label text equals text. A null text matches any such component. A
	 * parent is tested before its children, and null comes back when nothing matches.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component comp : root.getComponents()) {
			if (type.isInstance(comp) && comp.isShowing() && (text == null
					|| (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText().trim()))
					|| (comp instanceof JLabel && text.equals(((JLabel) comp).getText()))))
				return type.cast(comp);
			if (comp instanceof Container) {
				T found = find((Container) comp, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Runs on the event dispatch thread and asserts the button is enabled before clicking, so
	 * pressing a button on a page that is being held fails the test instead of doing nothing.
	 */
	private static void press(Container wizard, String button) throws Exception {
		onEdt(() -> {
			AbstractButton found = find(wizard, AbstractButton.class, button);
			assertTrue(found.isEnabled(), button);
			found.doClick();
			return null;
		});
	}

	@Test
	public void inlinePagesFollowTheScriptModelAndTheDialogWizardOpensFromItsButton() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "wizard-tag.xml")) {
			RossWizard wizard = (RossWizard) panel.byId("wiz");
			waitFor(() -> find(wizard, JLabel.class, "first page") != null);
			onEdt(() -> {
				assertNotNull(find(wizard, JTable.class, null), "tabs are visible by default");
				assertNotNull(find(wizard, JProgressBar.class, null), "so is the progress bar");
				assertTrue(wizard.helpControl.isVisible());
				assertEquals("Help for page one", wizard.helpControl.getMessage());
				return null;
			});

			press(wizard, "Continue");
			assertNotNull(onEdt(() -> find(wizard, JLabel.class, "not yet")), "the model's validatePage holds the page");
			press(wizard, "Allow");
			// Waiting for the script to store ok keeps the next Continue from running before the
			// script that Allow triggers has finished.
			waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", "ok") != null);
			press(wizard, "Continue");
			waitFor(() -> find(wizard, JLabel.class, "second page") != null);
			assertEquals("page 1", panel.container.getContext().getNamedScopeAttribute("panel.objects", "requested"), "the model is asked for the page to go to");
			assertFalse(onEdt(() -> wizard.helpControl.isVisible()), "a page without help hides the help");
			press(wizard, "Previous");
			waitFor(() -> find(wizard, JLabel.class, "first page") != null);
			press(wizard, "Continue");
			press(wizard, "Finish");
			// Finishing is seen only through the "finished" attribute the script sets, so it is
			// polled until it appears.
			waitFor(() -> "on 1".equals(panel.container.getContext().getNamedScopeAttribute("panel.objects", "finished")));

			JDialog dialog = openDialog(panel);
			Container content = dialog.getContentPane();
			RossWizard dialogWizard = onEdt(() -> find(content, RossWizard.class, null));
			onEdt(() -> {
				assertNotNull(find(content, JLabel.class, "dialog page"));
				assertNull(find(content, JTable.class, null), "tabsvisible=\"false\"");
				assertNull(find(content, JProgressBar.class, null), "progressbarvisible=\"false\"");
				return null;
			});

			// a close button added while the wizard is tall shows once it is short
			AtomicBoolean closed = new AtomicBoolean();
			onEdt(() -> {
				dialogWizard.addCloseButton(() -> closed.set(true));
				dialog.setSize(400, 200);
				return null;
			});
			// The close button is found as a showing JButton next to the help control in the same
			// parent. Clicking it inside the poll proves that it became visible after the resize
			// and runs the callback that sets closed.
			waitFor(() -> {
				for (Component comp : dialogWizard.helpControl.getParent().getComponents())
					if (comp != dialogWizard.helpControl && comp instanceof JButton && comp.isShowing()) {
						((JButton) comp).doClick();
						return true;
					}
				return false;
			});
			assertTrue(closed.get());

			press(content, "Finish");
			// Finishing the dialog's wizard disposes the dialog, which shows up as the dialog no
			// longer being displayable.
			waitFor(() -> !dialog.isDisplayable());

			// cancelling the dialog's wizard dismisses the dialog as finishing does
			JDialog cancelled = openDialog(panel);
			onEdt(() -> {
				find(cancelled.getContentPane(), RossWizard.class, null).getController().performCancel();
				return null;
			});
			waitFor(() -> !cancelled.isDisplayable());
		}
	}

	/**
	 * If several showing dialogs are titled Open, the last one seen in the window list is kept.
	 */
	private static JDialog openDialog(PanelFixture panel) throws Exception {
		onEdt(() -> {
			((AbstractButton) panel.byId("dialog")).doClick();
			return null;
		});
		AtomicReference<JDialog> dialog = new AtomicReference<>();
		waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && "Open".equals(((JDialog) window).getTitle()))
					dialog.set((JDialog) window);
			return dialog.get() != null;
		});
		return dialog.get();
	}
}
