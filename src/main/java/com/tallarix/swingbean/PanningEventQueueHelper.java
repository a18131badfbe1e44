package com.tallarix.swingbean;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Lets the user pan {@link IPannable} components by dragging anywhere on them, also over the buttons, lists and
 * other controls they contain. Once installed, this event queue offers each left-button mouse gesture to the
 * pan delegates of all pannable ancestors of the pressed component (innermost first), with the events converted
 * to the pannable's coordinates:
 * <ul>
 * <li>press: every delegate gets {@link IPanDelegate#checkDragStart(MouseEvent, Component)};</li>
 * <li>drag: the delegates get {@link IPanDelegate#checkDrag(MouseEvent)} until one takes the gesture by returning
 * true. The pressed component then gets an exit and a release, so that it drops its pressed state without
 * acting, and all further events of the gesture go to the delegate that took it and to no component;</li>
 * <li>release: every delegate gets {@link IPanDelegate#dragComplete(MouseEvent)}.</li>
 * </ul>
 * A press, release or click is kept from the component when the gesture was taken or a delegate returns true
 * for it.
 */
public class PanningEventQueueHelper extends EventQueue {

	/**
	 * Decides, from the mouse events of a gesture, whether and how its component pans.
	 */
	public interface IPanDelegate {
		/**
		 * A gesture starts.
		 *
		 * @param e the press, in the pannable's coordinates
		 * @param c the pressed component
		 * @return true to keep the press from the component
		 */
		public boolean checkDragStart(MouseEvent e, Component c);

		/**
		 * The mouse is dragged.
		 *
		 * @param e the drag, in the pannable's coordinates
		 * @return true to take the gesture and pan
		 */
		public boolean checkDrag(MouseEvent e);

		/**
		 * The gesture ends.
		 *
		 * @param event the release, in the pannable's coordinates
		 * @return true to keep the release from the component
		 */
		public boolean dragComplete(MouseEvent event);
	}

	/**
	 * A component that pans by dragging.
	 */
	public interface IPannable {
		public IPanDelegate getPanDelegate();
	}

	/**
	 * There is one helper per process, pushed only by the first install call.
	 */
	private static PanningEventQueueHelper installed;

	/** The component under the mouse when the gesture started. */
	private Component pressed;
	/** The pannable ancestors of the pressed component, innermost first. */
	private final List<Component> pannables = new ArrayList<Component>();
	/** The pannable that took the current gesture, or null. */
	private Component panning;
	/** True from the end of a taken gesture until the next press, so that its click is dropped. */
	private boolean dropClick;

	/**
	 * Puts the helper in front of the system event queue, once.
	 */
	public static synchronized void install() {
		if (installed == null) {
			installed = new PanningEventQueueHelper();
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(installed);
		}
	}

	@Override
	protected void dispatchEvent(AWTEvent event) {
		// Only mouse events are looked at; all others pass unchanged.
		if (event instanceof MouseEvent && !handle((MouseEvent)event)) {
			return;
		}
		super.dispatchEvent(event);
	}

	/**
	 * @return false if the event must not reach its component
	 */
	private boolean handle(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			// Each press starts a new gesture and drops any state a gesture without a release left
			// behind.
			pannables.clear();
			panning = null;
			dropClick = false;
			// Only left-button gestures pan. For other buttons the list stays empty, so their
			// drags and releases pass through.
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return true;
			}
			// events arrive for the window; the lightweight component under the mouse is found here
			pressed = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
			if (pressed == null) {
				// When no deeper component is found, the event's own component counts as pressed.
				pressed = e.getComponent();
			}
			boolean consumed = false;
			for (Component c = pressed; c != null; c = c.getParent()) {
				if (c instanceof IPannable) {
					pannables.add(c);
					// Every pannable sees the press, because |= still calls checkDragStart after
					// an earlier delegate returned true.
					consumed |= delegate(c).checkDragStart(convert(e, c), pressed);
				}
			}
			return !consumed;
		case MouseEvent.MOUSE_DRAGGED:
			if (pannables.isEmpty()) {
				return true;
			}
			// Once a gesture is taken, only its delegate sees drags and the component sees none.
			if (panning != null) {
				delegate(panning).checkDrag(convert(e, panning));
				return false;
			}
			// The innermost pannable is asked first; the first one that returns true takes the
			// gesture.
			for (Component c : pannables) {
				if (delegate(c).checkDrag(convert(e, c))) {
					panning = c;
					// the component lets go as if the mouse had left it before the button came up
					Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), pressed);
					// The left-button bit is cleared so the component sees the button as already
					// up.
					int modifiers = e.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK;
					// These synthetic events go to super.dispatchEvent and skip handle, so
					// delegates never see them.
					super.dispatchEvent(new MouseEvent(pressed, MouseEvent.MOUSE_EXITED, e.getWhen(), modifiers, p.x, p.y,
							0, false));
					super.dispatchEvent(new MouseEvent(pressed, MouseEvent.MOUSE_RELEASED, e.getWhen(), modifiers, p.x, p.y,
							1, false, MouseEvent.BUTTON1));
					return false;
				}
			}
			return true;
		case MouseEvent.MOUSE_RELEASED:
			if (pannables.isEmpty()) {
				return true;
			}
			boolean taken = panning != null;
			for (Component c : pannables) {
				// Every delegate sees the release, even after the gesture was taken.
				taken |= delegate(c).dragComplete(convert(e, c));
			}
			pannables.clear();
			panning = null;
			pressed = null;
			// The click that follows this release is dropped if the gesture was taken. The flag
			// holds until the next press.
			dropClick = taken;
			return !taken;
		case MouseEvent.MOUSE_CLICKED:
			return !dropClick;
		default:
			return true;
		}
	}

	private static IPanDelegate delegate(Component pannable) {
		return ((IPannable)pannable).getPanDelegate();
	}

	private static MouseEvent convert(MouseEvent e, Component pannable) {
		return SwingUtilities.convertMouseEvent(e.getComponent(), e, pannable);
	}
}
