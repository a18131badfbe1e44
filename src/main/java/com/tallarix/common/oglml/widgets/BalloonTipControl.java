/*
 * Shows a balloon tip whose contents a subclass supplies, and opens it from one or more trigger
 * components by a mouse press, by a press and drag, or by the Down or Enter keys. The contents and
 * the balloon are built on the first popup and reused until closeBalloon disposes them. Each shown
 * control is pushed on a static stack. A single AWT mouse listener, shared by every instance,
 * hides the top balloon when a press lands outside it and outside its triggers. Balloons that
 * share an owner are grouped in a static map, so showing one hides the others.
 */
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIConsts;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.ISelfScrollHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.ModernBalloonStyle;

public abstract class BalloonTipControl implements IMustBeClosed
{
	/**
	 * A button that passes close() on to whatever was set with setCloseComponent; addTrigger sets
	 * that to the control it was added to.
	 */
	public static class MustCloseButton extends JButton implements IMustBeClosed
	{
		private static final long serialVersionUID = -3746226555692092560L;

		private IMustBeClosed popupComponent;

		public MustCloseButton()
		{
			super();
		}

		public MustCloseButton(Action a)
		{
			super(a);
		}

		public MustCloseButton(Icon icon)
		{
			super(icon);
		}

		public MustCloseButton(String text, Icon icon)
		{
			super(text, icon);
		}

		public MustCloseButton(String text)
		{
			super(text);
		}

		@Override
		public void setVisible(boolean aFlag)
		{
			// The argument is ignored, so a call to hide this button still leaves it visible.
			super.setVisible(true);
		}

		@Override
		public void close() {
			IMustBeClosed comp = getCloseComponent();
			if (comp != null) {
				comp.close();
			}
		}

		protected IMustBeClosed getCloseComponent() {
			return popupComponent;
		}

		protected void setCloseComponent(IMustBeClosed popupComponent) {
			this.popupComponent = popupComponent;
		}
	}

	/**
	 * Null until the first popup, and set back to null by closeBalloon, so that the next popup
	 * builds a new balloon.
	 */
	private BalloonTip	balloonTip		= null;
	/**
	 * The contents from createBalloonContents, wrapped in a JPanel when they are not a JComponent;
	 * drag positions on the trigger are mapped into this component.
	 */
	private JComponent	returnedValue	= null;

	/**
	 * Any width of zero or less makes popup use the preferred width of scrolling contents.
	 */
	public static final int USE_CALCULATED_WIDTH	= -1;

	public static final int DEFAULT_MENU_WIDTH  	= USE_CALCULATED_WIDTH;
	/**
	 * A negative height uses the preferred height of the contents; zero falls back to this value.
	 */
	public static final int DEFAULT_MENU_HEIGHT 	= 300;

	private int menuWidth  = DEFAULT_MENU_WIDTH;
	private int menuHeight = DEFAULT_MENU_HEIGHT;

	/**
	 * Key into popupMenus; while it is null the tip belongs to no group and hideAllBut does
	 * nothing.
	 */
	private Object owner;

	/**
	 * Shared by all instances: addTip creates a group when needed and removeTip drops it once it
	 * is empty.
	 */
	protected static Map<Object, Collection<BalloonTip>> popupMenus = new HashMap<Object, Collection<BalloonTip>>();

	/**
	 * Client property key that addTrigger puts on each trigger, pointing back to this control.
	 */
	public final static String	PROP_BALLOON_TIP_CONTROL	= BalloonTipControl.class.getName();

	private Collection<JComponent> triggers = new LinkedList<JComponent>();
	public JComponent[] getTriggers()
	{
		return triggers.toArray(new JComponent[triggers.size()]);
	}

	private boolean titleLocked = false;
	private boolean disableMouseInteraction = false;

	/**
	 * The most recently shown control is on top, and the dismiss listener only looks at the top
	 * entry.
	 */
	private static Stack<BalloonTipControl> balloonStack = new Stack<BalloonTipControl>();
	/**
	 * True while dismissPopupListener is registered with the toolkit.
	 */
	private static boolean isEventQueuePushed = false;
	private static AWTEventListener dismissPopupListener = new AWTEventListener()
	{
		@Override
		public void eventDispatched(AWTEvent event)
		{
			// The listener removes itself on the first event after the stack empties, and popup
			// registers it again.
			if (balloonStack.isEmpty())
			{
				isEventQueuePushed = false;
				Toolkit.getDefaultToolkit().removeAWTEventListener(this);
				return;
			}
			if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_PRESSED)
			{
				BalloonTipControl control = balloonStack.peek();
				BalloonTip tip = control.balloonTip;
				if (tip != null && tip.isVisible())
				{
					Component checkComponent = ((MouseEvent)event).getComponent();
					// Walks up the parents and jumps from a popup menu to its invoker, so a press
					// in a menu opened from inside the balloon still counts as inside it.
					while (checkComponent != null && checkComponent != tip && !control.triggers.contains(checkComponent))
					{
						if (checkComponent instanceof JPopupMenu)
							checkComponent = ((JPopupMenu)checkComponent).getInvoker();
						else
							checkComponent = checkComponent.getParent();
					}
					// The walk ends at the tip, at a trigger, or at null, and only the null case
					// hides the balloon.
					if (checkComponent != tip && !control.triggers.contains(checkComponent))
						control.hide();
				}
				else
				{
					// The top balloon is already hidden or gone, so its control is dropped and the
					// next press checks the control below it.
					balloonStack.pop();
				}
			}
		}
	};

	private String title = null;

	public BalloonTipControl()
	{
	}

	public BalloonTipControl(String text)
	{
		this(new MustCloseButton(text));
	}

	public BalloonTipControl(AbstractButton trigger)
	{
		this();

		addTrigger(trigger);
	}

	/**
	 * Hooks mouse, motion and key listeners onto the trigger; each trigger gets its own listener
	 * state.
	 */
	public void addTrigger(JComponent trigger)
	{
		if (trigger != null)
			trigger.putClientProperty(PROP_BALLOON_TIP_CONTROL, this);

		triggers.add(trigger);

		MouseAdapter mad = new MouseAdapter()
		{
			private boolean mouseDown = false;
			private boolean dragged = false;

			private Component hoverComponent;

			// Converts the point from trigger coordinates into the contents and returns the
			// deepest component there, or null before any contents exist.
			public Component getHoverComponent(MouseEvent e) {
				if (returnedValue == null) return null;

				Point pt = new Point(e.getX(), e.getY());
				pt = SwingUtilities.convertPoint(trigger, pt, returnedValue);
				return SwingUtilities.getDeepestComponentAt(returnedValue, pt.x, pt.y);
			}

			// Builds a synthetic event at the same screen spot, expressed in the coordinates of
			// comp.
			public MouseEvent getConvertedMouseEvent(MouseEvent e, Component comp,
					int eventType, int clickCount) {
				Point pt = new Point(e.getX(), e.getY());
				pt = SwingUtilities.convertPoint(trigger, pt, comp);
				return new MouseEvent(comp, eventType, e.getWhen(), e.getModifiers(),
						  pt.x, pt.y, clickCount, false, e.getButton());
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				mouseDown = true;
				// A press toggles the balloon, but a press from a JTextArea opens it again instead
				// of hiding it.
				if (isPopupVisible() && !(e.getSource() instanceof JTextArea))
				{
					hide();
				}
				else
				{
					popup(trigger);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				mouseDown = false;
				// A plain click ends here, so the balloon it opened stays open.
				if (!dragged) return;

				dragged = false;
				Component comp = getHoverComponent(e);
				hoverComponent = comp;

				// Press on the trigger, drag onto a menu item in the balloon and release: the item
				// is given a press and release, which click it, and then the balloon hides.
				if (comp != null)
				{
					Toolkit.getDefaultToolkit().getSystemEventQueue()
					.postEvent(getConvertedMouseEvent(e, comp, MouseEvent.MOUSE_PRESSED, 1));
					Toolkit.getDefaultToolkit().getSystemEventQueue()
					.postEvent(getConvertedMouseEvent(e, comp, MouseEvent.MOUSE_RELEASED, 1));
					hide();
				}
				else
				{
					// Releasing back on the trigger keeps the balloon open, while releasing
					// anywhere else hides it.
					Rectangle rect = new Rectangle(0, 0, trigger.getWidth(), trigger.getHeight());
					if (!rect.contains(new Point(e.getX(), e.getY())))
						hide();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// popup sets disableMouseInteraction when the trigger lies inside the balloon's
				// contents.
				if (disableMouseInteraction || !mouseDown) return;
				dragged = true;

				if (!isPopupVisible())
					popup(trigger);

				Component comp = getHoverComponent(e);
				// Posts a press only when the hovered component changes, and only to buttons; the
				// click count of zero arms the button without clicking it.
				if (hoverComponent != comp)
				{
					hoverComponent = comp;
					if ((comp != null) && comp instanceof AbstractButton)
					{
						Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(getConvertedMouseEvent(e, comp, MouseEvent.MOUSE_PRESSED, 0));
					}
				}
			}
		};
		trigger.addMouseListener(mad);
		trigger.addMouseMotionListener(mad);

		trigger.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Down or Enter opens the balloon and Up hides it.
				if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					popup(trigger);
				}
				if (e.getKeyCode() == KeyEvent.VK_UP)
				{
					hide();
				}
			}
		});

		// The control is set as the button's close component, so closing the button closes the
		// balloon too.
		if (trigger instanceof MustCloseButton)
		{
			((MustCloseButton)trigger).setCloseComponent(this);
		}
	}

	public boolean isPopupVisible()
	{
		if (balloonTip != null && balloonTip.isVisible())
			return true;
		else
			return false;
	}

	public int getMenuWidth()
	{
		return menuWidth;
	}

	public void setMenuWidth(int menuWidth)
	{
		this.menuWidth = menuWidth;
	}

	public int getMenuHeight()
	{
		return menuHeight;
	}

	public void setMenuHeight(int menuHeight)
	{
		this.menuHeight = menuHeight;
	}

	public JComponent getBalloonContents()
	{
		return returnedValue;
	}

	public void popup()
	{
		// Uses the first trigger; with no triggers, the iterator throws NoSuchElementException.
		popup(triggers.iterator().next());
	}

	/**
	 * Creates the balloon tip.
	 *
	 * @param	trigger		The component that triggers the display.
	 * @param	title		The title of the new tip.
	 * @param	contents	The contents of the new tip.
	 * @param	offsetRect	The offset rectangle to apply to the trigger.
	 *
	 * @return	The newly created tip.
	 */
	protected BalloonTip createBalloonTip(JComponent trigger, String title,
			JComponent contents, Rectangle offsetRect) {
		BalloonTip bt = BalloonTipFactory.createBalloonTip(trigger, title, contents, offsetRect);

		// The close button's own listener, which closes the balloon for good, is replaced, so that
		// the balloon is only hidden and can be shown again.
		JButton closeButton = bt.getCloseButton();
		// Takes out only the first listener, so the button must already have at least one.
		closeButton.removeActionListener(closeButton.getActionListeners()[0]);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With an owner, every tip in that group is hidden, this one included; the stack
				// entry stays until the dismiss listener pops it.
				if (owner == null)
					hide();
				else
					hideAllBut(null);
			}
		});

		// Classic UI replaces the factory's rounded style with a modern style in the tab colours.
		if (UIUtils.isClassicUI())
			bt.setStyle(new ModernBalloonStyle(8,
					8,
					UIConsts.tabActiveColor.darker(),
					UIConsts.tabActiveColor,
					new Color(20, 20, 20, 200)));
		return bt;
	}

	public void popup(JComponent trigger)
	{
		// A null or disabled trigger does nothing.
		if (trigger == null || !trigger.isEnabled()) return;
		// A balloon made in another window is thrown away, so that it is built again in the
		// trigger's window.
		if (balloonTip != null && balloonTip.getTopLevelAncestor() != trigger.getTopLevelAncestor())
			closeBalloon();

		if (balloonTip == null)
		{
			Component comp = createBalloonContents();
			if (comp instanceof JComponent)
				returnedValue = (JComponent)comp;
			else if (comp instanceof Component)
			{
				JPanel panel = new JPanel();
				panel.setLayout(new BorderLayout());
				panel.add(comp, BorderLayout.CENTER);
				returnedValue = panel;
			}
			if (returnedValue == null) return;

			// The title comes from the explicit title, then the contents' name, then the button
			// text, and finally the empty string.
			String text = getTitle();
			if (text == null)
				text = returnedValue.getName();
			if (text == null && trigger instanceof AbstractButton)
				text = ((AbstractButton)trigger).getText();
			if (text == null)
				text = "";

			Rectangle offsetRect = new Rectangle(0, 0, trigger.getWidth(), trigger.getHeight());
			// Line breaks become spaces and other tags are removed: "<html>Open<br/>File</html>"
			// gives "Open File".
			balloonTip = createBalloonTip(trigger, text.replaceAll("<br\\Q/\\E?>", " ")
											   .replaceAll("<[^>]*>", ""), returnedValue, offsetRect);
			addTip(balloonTip);
			// Created hidden and shown only after the sizing below.
			balloonTip.setVisible(false);
		}
		if (balloonTip != null)
		{
			if (returnedValue instanceof JScrollPane ||
			    returnedValue instanceof ISelfScrollHandler) {
				//If the contents of the balloon are a scroll pane, set their size
				//in the same way that the balloon sets the size of a component.
				boolean hScroll = true;
				if (returnedValue instanceof JScrollPane) {
					hScroll = ((JScrollPane)returnedValue).getHorizontalScrollBarPolicy()
							!= JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
				}
				// Clears any preferred size set on an earlier popup, so getPreferredSize reports
				// the natural size.
				returnedValue.setPreferredSize(null);
				int menuWidth = getMenuWidth();
				// Width -1 with a preferred width of 240 gives max(-1, 240) = 240; width 200 with
				// the horizontal bar set to never also gives 240; with the bar allowed, it stays
				// 200.
				if (menuWidth <= 0 || !hScroll)
					menuWidth = (int)Math.max(menuWidth, returnedValue.getPreferredSize().getWidth());

				int menuHeight = getMenuHeight();
				if (menuHeight < 0)
					menuHeight = (int)returnedValue.getPreferredSize().getHeight();
				else if (menuHeight == 0)
					menuHeight = BalloonTipControl.DEFAULT_MENU_HEIGHT;

				returnedValue.setPreferredSize(new Dimension(menuWidth, menuHeight));
				balloonTip.setSize(new Dimension(menuWidth, menuHeight));
			}

			// The offset is set again on each popup because the trigger may have changed size
			// since the last one.
			Rectangle offsetRect = new Rectangle(0, 0, trigger.getWidth(), trigger.getHeight());
			if (balloonTip instanceof CustomBalloonTip)
				((CustomBalloonTip)balloonTip).setOffset(offsetRect);
			balloonTip.refreshLocation();

			//Grow the parent window when needed so that the balloon fits inside it,
			//unless the content pane disables this via its "Popups.Resize" property.
			Window window = SwingUtilities.getWindowAncestor(trigger);
			// A maximized JFrame leaves contentPane null, so it is never resized.
			if (window != null &&
				(window instanceof JDialog || window instanceof JWindow ||
				 window instanceof JFrame)) {
				boolean allowResize = false;
				Container contentPane = null;
				if (window instanceof JDialog)
					contentPane = ((JDialog)window).getContentPane();
				else if (window instanceof JWindow)
					contentPane = ((JWindow)window).getContentPane();
				else if (window instanceof JFrame &&
						 ((((JFrame)window).getExtendedState() & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH))
					contentPane = ((JFrame)window).getContentPane();
				Insets dialogInsets = null;
				if (contentPane instanceof JComponent) {
					// Resizing is allowed unless the property is exactly Boolean.FALSE; an absent
					// property allows it.
					allowResize = !Boolean.FALSE.equals(
							((JComponent)contentPane).getClientProperty("Popups.Resize"));
					Object insetsObj = ((JComponent)contentPane).getClientProperty("Dialog.Insets");
					if (insetsObj instanceof Insets)
						dialogInsets = (Insets)insetsObj;
				}
				if (allowResize && contentPane != null) {
					if (dialogInsets == null)
						dialogInsets = new Insets(0, 0, 0, 0);
					Rectangle triggerBounds = trigger.getBounds();
					triggerBounds = SwingUtilities.convertRectangle(
							trigger.getParent(), triggerBounds, window);
					Rectangle balloonBounds = balloonTip.getBounds();
					balloonBounds.width += 10; //add some padding.
					balloonBounds.height += 10;
					balloonBounds = SwingUtilities.convertRectangle(
							balloonTip.getParent(), balloonBounds, window);
					//Use dialogInsets, which is the size of the content pane without decorations.
					int newWidth = window.getWidth() - dialogInsets.left - dialogInsets.right;
					//Only resize when necessary to make the balloon visible.
					if (triggerBounds.getX() + balloonBounds.getWidth() > newWidth)
						newWidth = (int)(triggerBounds.getX() + balloonBounds.getWidth());

					int newHeight = window.getHeight() - dialogInsets.top - dialogInsets.bottom;
					//Only resize when necessary to make the balloon visible.
					if (triggerBounds.getY() + triggerBounds.getHeight() + balloonBounds.getHeight() > newHeight)
						newHeight = (int)(triggerBounds.getY() + 
								triggerBounds.getHeight() + balloonBounds.getHeight());
					//Add back in the dialog insets.
					newWidth = newWidth + dialogInsets.left + dialogInsets.right;
					newHeight = newHeight + dialogInsets.top + dialogInsets.bottom;
					//Only resize if necessary.
					if (newWidth != window.getWidth() || newHeight != window.getHeight()) {
						// Only the size changes; the window keeps its position.
						Point oldLocation = window.getLocation();
						window.setBounds(oldLocation.x, oldLocation.y, newWidth, newHeight);
					}
				}
			}
			// Visibility is checked afterwards because showing the balloon may not make it
			// visible.
			balloonTip.setVisible(true);
			if (balloonTip.isVisible())
			{
				// Hides the other balloons of the same owner.
				hideAllBut(balloonTip);
				{
					// Removing before pushing moves this control to the top without leaving a
					// duplicate entry.
					balloonStack.remove(this);
					balloonStack.push(this);
				}
				// One listener for all instances, and for mouse events only.
				if (!isEventQueuePushed)
				{
					isEventQueuePushed = true;
					Toolkit.getDefaultToolkit().addAWTEventListener(
							dismissPopupListener, AWTEvent.MOUSE_EVENT_MASK);
				}
				//If the trigger lies within the balloon contents, disable the
				//trigger's drag interaction so the popup is not repeatedly
				//hidden and reopened.
				if (returnedValue != null && trigger != null) {
					disableMouseInteraction = false;

					// Compares the trigger's top-left and bottom-right corners with the contents'
					// area in screen coordinates.
					Rectangle rect = returnedValue.getVisibleRect();
					rect.x = returnedValue.getLocationOnScreen().x;
					rect.y = returnedValue.getLocationOnScreen().y;
					Point p1 = trigger.getLocationOnScreen();
					Point p2 = new Point(p1.x + trigger.getWidth(), p1.y + trigger.getHeight());
					if (rect.contains(p1) || rect.contains(p2))
						disableMouseInteraction = true;
				}
			}
		}
	}

	/**
	 * Hides the balloon but keeps it and its contents for the next popup.
	 */
	public void hide()
	{
		disableMouseInteraction = false;

		if (balloonTip != null) balloonTip.setVisible(false);
		balloonStack.remove(this);
	}

	/**
	 * A null argument hides every tip of the owner; the balloon stack is left unchanged.
	 */
	protected void hideAllBut(BalloonTip cbt)
	{
		if (owner == null) return;
		Collection<BalloonTip> tips = popupMenus.get(owner);
		if (tips == null) return;
		Iterator<BalloonTip> i = tips.iterator();
		while (i.hasNext())
		{
			BalloonTip tip = i.next();
			if (tip != cbt)
				tip.setVisible(false);
		}
	}

	/**
	 * After this the trigger list is empty, so the no-argument popup() has no trigger to use.
	 */
	@Override
	public void close()
	{
		closeBalloon();
		triggers.clear();
	}

	/**
	 * Hides the balloon first so it leaves the stack, then disposes it and closes the contents if
	 * they need it, and finally drops it from its owner group.
	 */
	protected void closeBalloon()
	{
		if (balloonTip == null) return;

		hide();
		balloonTip.closeBalloon();
		if (returnedValue instanceof IMustBeClosed)
			((IMustBeClosed)returnedValue).close();
		removeTip(balloonTip);
		balloonTip = null;
	}

	protected void addTip(BalloonTip cbt)
	{
		if (owner == null) return;
		Collection<BalloonTip> tips = popupMenus.get(owner);
		if (tips == null)
		{
			tips = new HashSet<BalloonTip>();
			popupMenus.put(owner, tips);
		}
		tips.add(cbt);
	}

	/**
	 * Removes the group once it is empty, so popupMenus holds no owners without tips.
	 */
	protected void removeTip(BalloonTip cbt)
	{
		if (owner == null) return;
		Collection<BalloonTip> tips = popupMenus.get(owner);
		if (tips == null) return;
		tips.remove(cbt);

		if (tips.isEmpty())
			popupMenus.remove(owner);
	}

	/**
	 * Called each time a balloon is built; a result that is not a JComponent is wrapped in a
	 * panel, and when no contents are available the popup is abandoned.
	 */
	protected abstract Component createBalloonContents();

	public Object getOwner() {
		return owner;
	}

	/**
	 * Clearing the owner removes the tip from the old group, and switching to another owner moves
	 * an existing tip into the new group.
	 */
	public void setOwner(Object owner) {
		//The owner is being cleared, so remove the tip from the old owner.
		if (this.owner != null && owner == null)
			removeTip(balloonTip);
		//Move the tip to the new owner if the owner changes.
		if (this.owner != null && (this.owner != owner) && (balloonTip != null)) {
			removeTip(balloonTip);
			this.owner = owner;
			addTip(balloonTip);
		}
		else
			this.owner = owner;
	}

	public boolean isTitleLocked() {
		return titleLocked;
	}

	public void setTitleLocked(boolean titleLocked) {
		this.titleLocked = titleLocked;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Only the factory's title label is updated, and the text is used as given, with no tags
	 * stripped as popup does; a tip without that label keeps its title.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (balloonTip != null)
			//If the balloon tip is already initialized, update its title.
			BalloonTipFactory.setTitle(balloonTip, title);
	}
}
