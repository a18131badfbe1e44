package com.tallarix.common.oglml.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;

/**
 * The layout of the "flow" tag. Components are broken into lines as by FlowLayout, with these
 * changes:
 * <ul>
 * <li>The preferred size is that of the lines wrapped at the width the container has (the width of
 * its viewport when it is scrolled), so a flow that wraps asks for the height of all its lines. A
 * container that has no width yet asks for a single line, as FlowLayout does.</li>
 * <li>Fill width: the spare width of each line is shared among its components, so the lines span
 * the container. As in justified text, the last line of a flow that wraps keeps its natural
 * width, and so does a flow that fits on a single line.</li>
 * <li>Fill single line: a flow that fits on a single line has that line filled as well.</li>
 * <li>Fill height: the spare height of the container is shared among the lines, and every
 * component takes the full height of its line.</li>
 * </ul>
 * Lines are always laid out left to right; LEADING and TRAILING align like LEFT and RIGHT, and
 * baseline alignment is not supported.
 */
public class ModifiedFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 4215309816409218764L;

	private boolean fillWidth = false;
	private boolean fillHeight = false;
	private boolean fillSingleLine = false;

	/**
	 * One line of the flow: its components with the sizes they were measured at.
	 */
	private static class Line {
		final List<Component> components = new ArrayList<Component>();
		final List<Dimension> sizes = new ArrayList<Dimension>();
		/** Sum of the component widths and of the gaps between them. */
		int width = 0;
		/** Height of the tallest component. */
		int height = 0;
	}

	public ModifiedFlowLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * Shares the spare width of every line but the last among its components.
	 */
	public void setFillWidth(boolean fillWidth) {
		this.fillWidth = fillWidth;
	}

	/**
	 * Shares the spare height among the lines and stretches every component to its line's height.
	 */
	public void setFillHeight(boolean fillHeight) {
		this.fillHeight = fillHeight;
	}

	/**
	 * Shares the spare width of the line among the components when they all fit on one line.
	 */
	public void setFillSingleLine(boolean fillSingleLine) {
		this.fillSingleLine = fillSingleLine;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	/**
	 * The minimum width is that of the widest component, since any narrower line wraps; the
	 * minimum height is that of the minimum sizes wrapped at the current width.
	 */
	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	@Override
	public void layoutContainer(Container target) {
		// The tree lock keeps the component list from changing while the lines are broken and
		// placed.
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			// Same width as layoutSize uses: without the insets and a gap at each side.
			int maxWidth = target.getWidth() - insets.left - insets.right - hgap * 2;
			List<Line> lines = breakLines(target, maxWidth, true);
			int count = lines.size();

			int spareHeight = 0;
			if (fillHeight) {
				// There are count + 1 vertical gaps: above, between and below the lines. Overfull
				// containers clamp to 0 below, so lines never shrink.
				spareHeight = target.getHeight() - insets.top - insets.bottom - vgap * (count + 1);
				for (Line line : lines) {
					spareHeight -= line.height;
				}
				spareHeight = Math.max(spareHeight, 0);
			}

			int y = insets.top + vgap;
			for (int i = 0; i < count; i++) {
				Line line = lines.get(i);
				// The shares are cut at whole pixels so that together they give exactly the spare
				// height; the same is done for the spare width below.
				int height = line.height + share(spareHeight, i, count);
				// Filled lines skip alignment and start at the left. LEFT and LEADING have no case
				// and also start there.
				boolean fill = (fillWidth && i < count - 1) || (fillSingleLine && count == 1);
				int spareWidth = maxWidth - line.width;
				int x = insets.left + hgap;
				if (!fill) {
					switch (getAlignment()) {
					case RIGHT:
					case TRAILING:
						x += spareWidth;
						break;
					case CENTER:
						x += spareWidth / 2;
						break;
					}
				}
				int n = line.components.size();
				for (int j = 0; j < n; j++) {
					Dimension d = line.sizes.get(j);
					int w = d.width;
					// A line already wider than the space, such as a single oversized component,
					// is not shrunk.
					if (fill && spareWidth > 0) {
						w += share(spareWidth, j, n);
					}
					// Without fill height each component keeps its measured height.
					int h = fillHeight ? height : d.height;
					// Components shorter than their line are centred in it, as FlowLayout does.
					line.components.get(j).setBounds(x, y + (height - h) / 2, w, h);
					x += w + hgap;
				}
				y += height + vgap;
			}
		}
	}

	/**
	 * The size of the lines wrapped at the width the container has, measured with the preferred or
	 * the minimum sizes of the components.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int width = target.getWidth();
			// Inside a scroll pane the target's width follows its own preferred size, so wrapping
			// at it would never narrow. The viewport's width makes the flow wrap to what is
			// visible.
			if (target.getParent() instanceof JViewport) {
				width = target.getParent().getWidth();
			}
			// With no width yet, no line ever breaks, so the flow asks for a single line.
			int maxWidth = (width > 0) ? width - insets.left - insets.right - getHgap() * 2 : Integer.MAX_VALUE;
			List<Line> lines = breakLines(target, maxWidth, preferred);

			int w = 0;
			// An empty container still counts two gaps; with vgap 5 its height is 10 plus the
			// insets.
			int h = getVgap() * (Math.max(lines.size(), 1) + 1);
			for (Line line : lines) {
				h += line.height;
				if (preferred) {
					w = Math.max(w, line.width);
				} else {
					// The minimum width is the widest single component, not the widest line.
					for (Dimension d : line.sizes) {
						w = Math.max(w, d.width);
					}
				}
			}
			return new Dimension(w + insets.left + insets.right + getHgap() * 2, h + insets.top + insets.bottom);
		}
	}

	/**
	 * Breaks the visible components into lines no wider than maxWidth. A component wider than
	 * maxWidth gets a line of its own.
	 */
	private List<Line> breakLines(Container target, int maxWidth, boolean preferred) {
		List<Line> lines = new ArrayList<Line>();
		Line line = null;
		for (int i = 0; i < target.getComponentCount(); i++) {
			Component c = target.getComponent(i);
			// Hidden components take no space and are never given bounds.
			if (!c.isVisible()) {
				continue;
			}
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			// A component joins the line only if it fits with a gap before it. After an oversized
			// component this test always fails, so that component keeps its line alone.
			if (line != null && line.width + getHgap() + d.width <= maxWidth) {
				line.width += getHgap();
			} else {
				line = new Line();
				lines.add(line);
			}
			line.components.add(c);
			line.sizes.add(d);
			line.width += d.width;
			line.height = Math.max(line.height, d.height);
		}
		return lines;
	}

	/**
	 * Share number index of total (out of count shares) in whole pixels; the shares add up to
	 * total.
	 */
	private static int share(int total, int index, int count) {
		// The arithmetic is done in long so total * (index + 1) cannot overflow. For example, 10
		// spread over 3 gives 3, 3 and 4.
		return (int) ((long) total * (index + 1) / count - (long) total * index / count);
	}
}
