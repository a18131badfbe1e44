package com.tallarix.swingbean.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A tabbed pane UI without a tab strip and without a content border: only the selected page is shown, and
 * pages are switched from code.
 */
public class HiddenTabUI extends BasicTabbedPaneUI {

	@Override
	protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
		// No height for the tab strip, so the selected page fills the whole pane.
		return 0;
	}

	@Override
	protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
		// No width for a side tab strip, for the same reason.
		return 0;
	}

	@Override
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
		// the tab strip is not drawn
	}

	@Override
	protected Insets getContentBorderInsets(int tabPlacement) {
		// Zero insets, so the page reaches the edges of the pane.
		return new Insets(0, 0, 0, 0);
	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
		// no border is drawn around the page
	}

	/**
	 * The tab rectangles still exist (over the page), so clicks there must not select a tab.
	 */
	@Override
	public int tabForCoordinate(JTabbedPane pane, int x, int y) {
		// -1 means that no tab lies at that point, so a mouse press there selects nothing.
		return -1;
	}
}
