package com.tallarix.swingbean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows its children in a grid of rows and columns, one page of cells at a time. The children fill the cells
 * row by row; the pages lie side by side and are scrolled horizontally, one whole page at a time. Pages are
 * numbered from 0.
 */
public class ScrollingGrid extends JComponent {
	private static final long serialVersionUID = 7208463317049470563L;

	/** Time between two animation steps, in milliseconds. */
	private static final int ANIMATION_TICK = 15;
	/** Time a page change takes, in milliseconds. */
	private static final int ANIMATION_TIME = 250;

	private final int rows;
	private final int columns;
	private int page;
	/** How far the pages are scrolled, in pages; a fraction while a page change is animated. */
	private float offset;
	private float animationStart;
	private long animationStartTime;
	private final Timer animation;

	/**
	 * @param rows the number of rows on a page
	 * @param columns the number of columns on a page
	 */
	public ScrollingGrid(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		setLayout(new GridPageLayout());
		animation = new Timer(ANIMATION_TICK, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				animate();
			}
		});
	}

	/**
	 * @return the page shown, or being scrolled to
	 */
	public int getPage() {
		return page;
	}

	private int getPageCount() {
		int cells = rows * columns;
		// Ceiling division: a 2 by 3 grid with 7 children has (7 + 5) / 6 = 2 pages. With no
		// children there is still one page.
		return Math.max(1, (getComponentCount() + cells - 1) / cells);
	}

	/**
	 * Shows the page; a page that does not exist is ignored.
	 */
	public void scrollToPage(int page, boolean animate) {
		if (page < 0 || page >= getPageCount()) {
			return;
		}
		// The page changes at once, so getPage returns the target while the animation runs.
		this.page = page;
		animation.stop();
		if (animate) {
			// The animation starts from the current offset, which may be a fraction. A new page
			// change during an animation therefore carries on smoothly.
			animationStart = offset;
			animationStartTime = System.currentTimeMillis();
			animation.start();
		} else {
			offset = page;
			revalidate();
			repaint();
		}
	}

	/**
	 * Shows the page that holds the component (or the child that contains it).
	 *
	 * @return false if the component is not in the grid
	 */
	public boolean scrollToComponent(Component comp, boolean animate) {
		Component[] children = getComponents();
		for (int i = 0; i < children.length; i++) {
			if (SwingUtilities.isDescendingFrom(comp, children[i])) {
				// Child index divided by cells per page: child 7 in a 2 by 3 grid is on page 1.
				scrollToPage(i / (rows * columns), animate);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the pages one step along an eased path to the current page.
	 */
	private void animate() {
		float t = Math.min(1f, (System.currentTimeMillis() - animationStartTime) / (float)ANIMATION_TIME);
		// Ease-out: half the time covers 0.75 of the way.
		float eased = 1f - (1f - t) * (1f - t);
		offset = animationStart + (page - animationStart) * eased;
		if (t >= 1f) {
			animation.stop();
		}
		// Layout depends on the offset, so every step lays the children out again.
		revalidate();
		repaint();
	}

	/**
	 * Gives every cell the size of a page divided by the rows and columns and shifts the pages by the scroll
	 * offset.
	 */
	private class GridPageLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
			// cells are given by the order of the children
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			// nothing is kept per child
		}

		private Dimension cellSize(Container parent, boolean preferred) {
			Dimension cell = new Dimension();
			for (Component c : parent.getComponents()) {
				// Every cell takes the size of the largest child along each axis.
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				cell.width = Math.max(cell.width, d.width);
				cell.height = Math.max(cell.height, d.height);
			}
			return cell;
		}

		private Dimension pageSize(Container parent, boolean preferred) {
			Dimension cell = cellSize(parent, preferred);
			Insets insets = parent.getInsets();
			// The preferred size covers one page, not all pages side by side.
			return new Dimension(cell.width * columns + insets.left + insets.right,
					cell.height * rows + insets.top + insets.bottom);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return pageSize(parent, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return pageSize(parent, false);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int pageWidth = parent.getWidth() - insets.left - insets.right;
			int pageHeight = parent.getHeight() - insets.top - insets.bottom;
			// The shift is in pixels: offset 1.5 with a 400-pixel page shifts by 600.
			int shift = Math.round(offset * pageWidth);
			Component[] children = parent.getComponents();
			int cells = rows * columns;
			for (int i = 0; i < children.length; i++) {
				int p = i / cells;
				int row = (i % cells) / columns;
				int column = i % columns;
				// Each cell ends where the next one starts, so widths add up to the page without
				// gaps. A 100-pixel page in 3 columns gives x = 0, 33 and 66, and widths 33, 33
				// and 34.
				int x = p * pageWidth + column * pageWidth / columns;
				int y = row * pageHeight / rows;
				children[i].setBounds(insets.left + x - shift, insets.top + y,
						p * pageWidth + (column + 1) * pageWidth / columns - x,
						(row + 1) * pageHeight / rows - y);
			}
		}
	}
}
