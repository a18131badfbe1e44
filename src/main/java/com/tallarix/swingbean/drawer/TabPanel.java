package com.tallarix.swingbean.drawer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The tab of one drawer of a {@link DrawerControl}: a toggle button on the drawer's side of the control that is
 * selected while the drawer is open. It also carries what the control needs to lay the drawer out.
 */
public class TabPanel extends JToggleButton {
	private static final long serialVersionUID = -1520150426573047117L;

	/** Client property under which a drawer's content refers to its tab. */
	public static final String TAB_PANEL = "TabPanel";

	/** The drawer's content. */
	final Component content;
	/** The side the drawer opens from: "south", "east" or "west"; anything else opens from the north. */
	final String direction;
	/** The set width of the drawer; 0 or less for the content's preferred width. */
	final int drawerWidth;
	/** The set height of the drawer; 0 or less for the content's preferred height. */
	final int drawerHeight;
	/** The panel that shows the visible part of the content while the drawer slides. */
	final JPanel holder;
	/** How far the drawer is open, from 0 (closed) to 1 (open). */
	float openFraction;

	TabPanel(Component content, String direction, String name, Icon icon, int drawerWidth, int drawerHeight) {
		super(name, icon);
		this.content = content;
		this.direction = direction;
		this.drawerWidth = drawerWidth;
		this.drawerHeight = drawerHeight;
		// A null layout, so the control's code positions the content inside the holder; not
		// opaque, so whatever lies behind shows through where the content does not cover it.
		holder = new JPanel(null);
		holder.setOpaque(false);
		// Adding the content here takes it out of any container it was in before.
		holder.add(content);
	}

	/**
	 * @return true for a drawer that opens from the east or west side
	 */
	boolean isSideways() {
		// The literal comes first, so a null direction gives false and the drawer opens from the
		// north.
		return "east".equals(direction) || "west".equals(direction);
	}
}
