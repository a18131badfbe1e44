/*
 * Opens handler-attributes.xml, drives its components with synthetic mouse, key, resize and drop
 * events, and reads what the handler scripts wrote into the named scope "panel.objects". Events
 * are dispatched on the event dispatch thread through onEdt. Results are read either once with
 * object or by polling with waitForObject until a given text appears. Most tests first wait for
 * their key to hold the empty string, so the scripts have set it up before any event arrives.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

/**
 * Script handlers given as element attributes: mouse, key, action and resize handlers, the
 * context menu a handler returns, the lasso, drag and drop, and attribute changes.
 */
public class HandlerAttributesTest {

	/**
	 * String.valueOf turns a missing attribute into the text "null" instead of throwing.
	 */
	private static String object(PanelFixture panel, String key) throws Exception {
		return onEdt(() -> String.valueOf(panel.container.getContext().getNamedScopeAttribute("panel.objects", key)));
	}

	private static void waitForObject(PanelFixture panel, String key, String value) throws Exception {
		// Polls until the attribute's text equals value; an absent key reads "null", so it never
		// matches an empty string.
		waitFor(() -> value.equals(String.valueOf(panel.container.getContext().getNamedScopeAttribute("panel.objects", key))));
	}

	private static void mouse(Component comp, int id, int x, int y, int button, boolean popup) throws Exception {
		onEdt(() -> {
			// Only drags carry the button-1 down mask, as a real drag has the button held; every
			// other event has no modifiers. The click count is always 1.
			int mask = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
			comp.dispatchEvent(new MouseEvent(comp, id, System.currentTimeMillis(), mask, x, y, 1, popup, button));
			return null;
		});
	}

	/**
	 * Searches depth first and returns the first component of the given type, or null when none is
	 * found.
	 */
	private static Component find(Container root, Class<?> type) {
		for (Component comp : root.getComponents()) {
			if (type.isInstance(comp))
				return comp;
			if (comp instanceof Container) {
				Component found = find((Container) comp, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void mouseKeyActionResizeAndContextMenuHandlersRun() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "handler-attributes.xml")) {
			waitForObject(panel, "log", "");
			Component mouse = panel.byId("mouse");
			for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED,
					MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED, MouseEvent.MOUSE_EXITED })
				mouse(mouse, id, 5, 5, MouseEvent.BUTTON1, false);
			assertEquals("enter move down drag up click exit ", object(panel, "log"));

			Component act = panel.byId("act");
			onEdt(() -> {
				for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
					act.dispatchEvent(new KeyEvent(act, id, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
				((AbstractButton) act).doClick();
				return null;
			});
			// 65 is the key code of VK_A, which appears in both the press and the release entries.
			waitForObject(panel, "log", "enter move down drag up click exit press65 release65 action ");

			Component resizer = panel.byId("resizer");
			onEdt(() -> {
				// Widening by 10 is expected to log resized110, so the resizer starts out 100
				// pixels wide.
				resizer.setSize(resizer.getWidth() + 10, resizer.getHeight());
				return null;
			});
			waitForObject(panel, "log", "enter move down drag up click exit press65 release65 action resized110 ");

			// A button-3 press with the popup flag set is what asks the handler for its context
			// menu.
			mouse(mouse, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3, true);
			// Looks in the root pane's layered pane, where Swing places a lightweight popup; a
			// popup shown in its own window would not be found there.
			JPopupMenu popup = onEdt(() -> (JPopupMenu) find(SwingUtilities.getRootPane(mouse).getLayeredPane(), JPopupMenu.class));
			assertNotNull(popup, "the returned object shows as a popup menu");
			onEdt(() -> {
				assertEquals("First", ((JMenuItem) popup.getComponent(0)).getText());
				assertTrue(popup.getComponent(1) instanceof JSeparator);
				JMenu sub = (JMenu) popup.getComponent(2);
				assertEquals("Sub", sub.getText());
				((JMenuItem) sub.getMenuComponent(0)).doClick();
				// Hides the popup so it does not stay open when the panel closes.
				popup.setVisible(false);
				return null;
			});
			waitForObject(panel, "menu", "inner");
		}
	}

	@Test
	public void lassoReportsStartOverOutAndStop() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "handler-attributes.xml")) {
			waitForObject(panel, "lasso", "");
			Component area = panel.byId("lassoarea");
			// The drag goes out past the first targets to 300,140 and back to 100,50 before
			// release, giving two over reports, one out and a stop.
			mouse(area, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1, false);
			mouse(area, MouseEvent.MOUSE_DRAGGED, 6, 6, MouseEvent.BUTTON1, false);
			mouse(area, MouseEvent.MOUSE_DRAGGED, 100, 50, MouseEvent.BUTTON1, false);
			mouse(area, MouseEvent.MOUSE_DRAGGED, 300, 140, MouseEvent.BUTTON1, false);
			mouse(area, MouseEvent.MOUSE_DRAGGED, 100, 50, MouseEvent.BUTTON1, false);
			mouse(area, MouseEvent.MOUSE_RELEASED, 100, 50, MouseEvent.BUTTON1, false);
			assertEquals("start over1 over2 out2 stop ", object(panel, "lasso"));
		}
	}

	/** Drops the transferable on the component as a drop from outside would arrive. */
	private static void drop(Component target, Transferable data) throws Exception {
		onEdt(() -> {
			DropTarget dropTarget = target.getDropTarget();
			// The event is built directly instead of through a drag session, so the flavours and
			// the transferable are overridden to hand out the given data at point 5,5 with a copy
			// action.
			dropTarget.drop(new DropTargetDropEvent(dropTarget.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
					DnDConstants.ACTION_COPY) {
				private static final long serialVersionUID = 1L;

				@Override
				public DataFlavor[] getCurrentDataFlavors() {
					return data.getTransferDataFlavors();
				}

				@Override
				public Transferable getTransferable() {
					return data;
				}
			});
			return null;
		});
	}

	@Test
	public void aDraggedValueAndDroppedFilesReachTheDropHandler() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "handler-attributes.xml")) {
			JComponent src = (JComponent) panel.byId("src");
			mouse(src, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1, false);
			mouse(src, MouseEvent.MOUSE_DRAGGED, 20, 5, MouseEvent.BUTTON1, false);
			// The drag handler stores the dragged value as the client property "dragObject"; it is
			// exported to a private Clipboard so the system clipboard is left alone.
			waitFor(() -> "payload-42".equals(src.getClientProperty("dragObject")));
			Clipboard clipboard = new Clipboard("drag");
			onEdt(() -> {
				src.getTransferHandler().exportToClipboard(src, clipboard, TransferHandler.COPY);
				return null;
			});
			Component dst = panel.byId("dst");
			drop(dst, clipboard.getContents(null));
			waitForObject(panel, "dropped", "false payload-42");

			// The file is never created; only its name has to reach the drop handler.
			File file = new File("dropped.txt");
			drop(dst, new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.javaFileListFlavor.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) {
					return List.of(file);
				}
			});
			waitForObject(panel, "dropped", "true dropped.txt");
		}
	}

	@Test
	public void attributeChangeFollowsTheNamedScopeAndTheContext() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "handler-attributes.xml")) {
			waitForObject(panel, "changes", "");
			onEdt(() -> {
				// Only foo=1 is expected, so the change to "other" must not reach the handler,
				// while setting the context dirty must.
				OGScriptCommands ogscript = new OGScriptCommands(panel.container.getContext());
				ogscript.putObject("other", "x");
				ogscript.putObject("foo", "1");
				panel.container.getContext().setDirty(true);
				return null;
			});
			waitForObject(panel, "changes", "foo=1 dirty=true ");
		}
	}
}
