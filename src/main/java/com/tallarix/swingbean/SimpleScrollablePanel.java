package com.tallarix.swingbean;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel that scrolls well inside a scroll pane: it scrolls by a line of its font and by a visible page, and it
 * stretches to fill the viewport along any axis where the viewport is larger than the panel's preferred size.
 */
public class SimpleScrollablePanel extends JPanel implements Scrollable {
	private static final long serialVersionUID = -1880432985434178446L;

	public SimpleScrollablePanel() {
		super();
	}

	public SimpleScrollablePanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The panel asks for a viewport the size of its preferred size.
		return getPreferredSize();
	}

	/**
	 * One line of the panel's font.
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// The same step is used for both orientations and both directions.
		return getFontMetrics(getFont()).getHeight();
	}

	/**
	 * The visible extent along the scrolled axis.
	 */
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		Container parent = getParent();
		// The panel stretches only when the viewport is larger than its preferred size. When it is
		// smaller, the preferred width is kept so it can scroll. Outside a viewport it never
		// stretches.
		return parent instanceof JViewport && parent.getWidth() > getPreferredSize().width;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		Container parent = getParent();
		return parent instanceof JViewport && parent.getHeight() > getPreferredSize().height;
	}
}
