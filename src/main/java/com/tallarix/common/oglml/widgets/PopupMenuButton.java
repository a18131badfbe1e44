/*
 * Shows a popup menu under this button on click and hides it on the next click. A shared image,
 * loaded once, sets the preferred size and is stored in client properties. Items added through the
 * addAction and addMenuItem overloads go into one popup created on first use; clear hides and
 * drops it.
 */
package com.tallarix.common.oglml.widgets;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupMenuButton extends JButton {
	private static final long serialVersionUID = -6924346960653467565L;
	private static ImageIcon backgroundImage=null;
	private JPopupMenu menu;
	
	public PopupMenuButton() {
		if (backgroundImage==null) backgroundImage = new ImageIcon(PopupMenuButton.class.getResource("images/menu.png"));
		putClientProperty("bgImage", backgroundImage);
		putClientProperty("bgFill", "fit");
		putClientProperty("bgAnchor", "east");
		putClientProperty("look", "label");
		setPreferredSize(new Dimension(backgroundImage.getIconWidth(), backgroundImage.getIconHeight()));
		
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleMenu();
			}
		});
	}

	public void toggleMenu() {
		// With no menu yet, clicks do nothing.
		if (menu!=null) {
			if (menu.isShowing()) menu.setVisible(false);
			else {
				// The first show lays out the popup so getWidth gives its real width; the second
				// then right-aligns it with the button, e.g. a button 20 wide and a menu 120 wide
				// give x = -100.
				menu.show(this, 0, getHeight());
				menu.show(this, getWidth()-menu.getWidth(), getHeight());
			}
		}
	}

	public void setMenu(JPopupMenu menu) {
		this.menu = menu;
	}

	public JPopupMenu getMenu() {
		return menu;
	}

	public void addSeparator() {
		if (menu!=null) 
			menu.addSeparator();
	}

	public void addAction(Icon icon, String text, final Runnable r) {
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				r.run();
			}
		};
		JMenuItem jmi=new JMenuItem(text, icon);
		jmi.addActionListener(al);
		addMenuItem(jmi);
	}

	public void addAction(Icon icon, String text, ActionListener al) {
		JMenuItem jmi=new JMenuItem(text, icon);
		jmi.addActionListener(al);
		addMenuItem(jmi);
	}

	public void addAction(Action item) {
		addMenuItem(new JMenuItem(item));
	}

	public void addMenuItem(JMenuItem item) {
		// Created lazily, so a menu given to setMenu is kept and added to.
		if (menu==null) menu = new JPopupMenu();
		menu.add(item);
	}

	public void addMenuItem(JMenu item) {
		if (menu==null) menu = new JPopupMenu();
		menu.add(item);
	}

	public void clear() {
		if (menu!=null) menu.setVisible(false);
		menu = null;
	}
}
