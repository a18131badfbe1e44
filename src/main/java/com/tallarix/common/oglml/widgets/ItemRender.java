package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.utils.DragAwareActionMouseListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * ItemRender implements a touch-enabled SplitButton based JPanel.
 *
 */

public class ItemRender<C> extends JPanel {
	/**
	 * ItemSelectionListener - used to facilitate the reporting back of clicks on
	 * the elements of the ItemRenders.
	 *
	 * @param <C> Component Object to report on
	 */
	public interface ItemSelectionListener<C> {
		/**
		 * Report that the body of the component has been clicked on.
		 *
		 * @param obj of type C that we are reporting is being used as the body
		 */
		public void primaryClick(C obj);

		/**
		 * Report that the context menu (slice-down) button of the component has been
		 * clicked on, and thus should show the context menu.
		 *
		 * @param obj of type C that we are reporting is being used as the body
		 */
		public void contextClick(C obj);
	}

	private static final long serialVersionUID = 1334390025335390329L;
	
	/**
	 * These icons are shared by all instances and loaded once, on first construction.
	 */
	protected static Icon elipsis = null;
	protected static Icon divider = null;
	protected static Icon arrow = null;

	private JLabel icon;
	private JLabel text;
	private JLabel rightClick;
	private C object;
	private Set<Component> additionalListeners;

	private ItemSelectionListener<C> selectionListener;

	public void installListener(Component c) {
		if (additionalListeners == null) {
			additionalListeners = new HashSet<Component>();
		}

		// The set prevents one component from getting the listener twice, which would report each
		// click twice.
		if (additionalListeners.add(c)) {
			c.addMouseListener(al);
		}
	}

	public void removeListener(Component c) {
		if (additionalListeners != null) {
			if (additionalListeners.remove(c)) {
				c.removeMouseListener(al);
			}
		}
	}

	/**
	 * DragAwareActionMouseListener used to forward clicks on the respective
	 * sub-elements of the ItemRender.
	 */
	private DragAwareActionMouseListener al = new DragAwareActionMouseListener() {
		@Override
		public void execAction(MouseEvent e) {
			if (selectionListener == null) {
				return;
			}

			// The icon, the text and any installed components report a primary click. Only the
			// chevron reports a context click.
			if (e.getSource() == icon || e.getSource() == text
					|| (additionalListeners != null
						&& additionalListeners.contains(e.getSource()))) {
				selectionListener.primaryClick(getObject());
			} else if (e.getSource() == rightClick) {
				selectionListener.contextClick(getObject());
			}
		}
	};

	/**
	 * Constructor
	 */
	public ItemRender() {
		// Grab the icons from the resources
		if (elipsis == null) {
			elipsis = new ImageIcon(ItemRender.class.getResource("images/elipsis.png"));
			divider = new ImageIcon(ItemRender.class.getResource("images/divider.png"));
			arrow = new ImageIcon(ItemRender.class.getResource("images/bread-arrow.png"));
		}

		// Store ourselves as a BorderLayout - that way we can have items all over the place
		// In the most flexible way possible.
		setLayout(new BorderLayout());
	}

	/**
	 * Constructor that sets the listener
	 * @param selectionListener ItemSelectionListener<C>
	 */
	public ItemRender(ItemSelectionListener<C> selectionListener) {
		this();

		// Record the callback
		this.selectionListener = selectionListener;
	}

	/**
	 * setObject - set the object according to the type passed in.
	 *
	 * @param obj (of type C)
	 */
	public void setObject(C obj)								{ object = obj; }
	/**
	 * getObject - returns the object stored within for comparison while iterating over a list.
	 *
	 * @return obj (of type C) stored as the object reference
	 */
	public C getObject()										{ return object; }

	public void setListener(ItemSelectionListener<C> selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Main constructor
	 *
	 * @param object (of type C) to render
	 * @param leftIcon Icon to put on the left of the object
	 * @param name String containing name
	 * @param dividerIcon Icon to put to the right of the object, between the name and the chevron
	 * @param contextIcon Icon to put on the chevron
	 */
	public ItemRender(C object, Icon leftIcon, String name, Icon dividerIcon, Icon contextIcon) {
		this();

		init(object, leftIcon, name, dividerIcon, contextIcon);
	}

	/**
	 * Initialise the components from supplied meta-elements
	 *
	 * @param object (of type C) to render
	 * @param leftIcon Icon to put on the left of the object
	 * @param name String containing name
	 * @param dividerIcon Icon to put to the right of the object, between the name and the chevron
	 * @param contextIcon Icon to put on the chevron
	 */
	public void init(C object, Icon leftIcon, String name, Icon dividerIcon, Icon contextIcon) {
		// Set the object
		setObject(object);

		// Set the icon (may be null)
		setIcon(leftIcon);
		setContextIcon(contextIcon);

		// The name component is a label style component, meaning that it isn't an editable text display
		if (text == null) {
			if (icon == null) {
				// Without a left icon, the leading space keeps the text off the panel edge. The
				// trailing space separates it from the divider.
				name = new StringBuilder().append(" ").append(name).toString();
			}
			text = new JLabel(new StringBuilder().append(name).append(" ").toString());
			// The divider is drawn as the label's background image, east-aligned by the look
			// string below.
			text.putClientProperty("bgImage", dividerIcon);

			// Use the normal text size in large-font mode, small otherwise
			String size = "small";
			if (UIUtils.isLargeFonts()) {
				size = "normal";
			}

			ControlFormatter.getDefault().formatControl(
				new StringBuilder().append("<look:label;bg-fill:vertical;bg-align:east;size:").append(size)
							.append(";txt-align:west;nudge:0,0,0,0;m:0,0,0,0;bdr:none>").toString(), text);
	
			add(text, BorderLayout.CENTER);

			text.addMouseListener(al);
		} else {
			// The text label exists only after the first init. Later calls just update its text,
			// and the divider icon passed then is not reapplied.
			setText(new StringBuilder().append(name).append(" ").toString());
		}
	}

	protected void setText(String text) {
		if (icon == null) {
			text = new StringBuilder().append(" ").append(text).toString();
		}
		this.text.setText(text);
		this.text.setToolTipText(text);
		invalidate();
	}

	public static Icon getArrowIcon() 		{ return arrow; }
	public static Icon getElipsisIcon() 	{ return elipsis; }
	public static Icon getDividerIcon() 	{ return divider; }

	/**
	 * Set the image to the left of the name
	 *
	 * @param ico Icon / image
	 */
	protected void setIcon(Icon ico) {
		if (ico == null) {
			if (icon != null) {
				remove(icon);
				icon = null;
				invalidate();
				// When this panel is already placed, the parent is revalidated so the removed
				// column's space is reclaimed at once.
				if (getParent() != null) {
					getParent().invalidate();
					getParent().validate();
					getParent().repaint();
				}
			}
		} else {
			if (icon == null) {
				icon = new JLabel();
				// This fixed 24x20 slot keeps rows aligned however big the icon is.
				icon.setPreferredSize(new Dimension(24, 20));

				ControlFormatter.getDefault().formatControl(
						new StringBuilder().append("<look:label;bg-fill:shrink;bg-align:center;size:small;nudge:0,0,0,0;m:0,0,0,0;bdr:none>").toString(), icon);
	
				// Add the icon
				add(icon, BorderLayout.WEST);

				icon.addMouseListener(al);

				invalidate();
			}
	
			icon.putClientProperty("bgImage", ico);
	
			if (getParent() != null) {
				icon.repaint();
			}
		}
	}

	/**
	 * Set the context menu button icon (the icon is a chevron pointing down denoting a context actions menu button)
	 *
	 * @param ico Icon / image
	 */
	protected void setContextIcon(Icon ico) {
		if (ico == null) {
			if (rightClick != null) {
				remove(rightClick);
				rightClick = null;
				invalidate();
				if (getParent() != null) {
					getParent().invalidate();
					getParent().validate();
					getParent().repaint();
				}
			}
		} else {
			if (rightClick == null) {
				rightClick = new JLabel();

				ControlFormatter.getDefault().formatControl(
					new StringBuilder().append("<look:label;bg-fill:shrink;bg-align:center;size:small;nudge:0,0,0,0;m:0,0,0,0;bdr:none>").toString(), rightClick);
	
				// Add the context menu button
				add(rightClick, BorderLayout.EAST);

				rightClick.addMouseListener(al);

				invalidate();
			}
	
			// Set the icon
			if (ico != null) {
				// The button is square and sized to the touch item height, so it stays
				// finger-sized.
				rightClick.setPreferredSize(new Dimension(getRightClickSize(), getRightClickSize()));
			}
			rightClick.putClientProperty("bgImage", ico);
	
			if (getParent() != null) {
				rightClick.repaint();
			}
		}
	}

	public int getRightClickSize() {
		return UIUtils.getTouchItemHeight();
	}
}
