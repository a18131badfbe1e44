package com.tallarix.common.oglml.widgets;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The panel of the "dropspot" tag: a spot of the layout that takes drops through the drop handler
 * ("ondrop") attached to it. While a drag started in this application is over the spot and the
 * spot accepts it, a frame in the panel's foreground colour is drawn around the spot, so the user
 * sees where the value will go. Drags from other applications are not highlighted.
 */
public class DropSpotPanel extends JPanel {
	private static final long serialVersionUID = 2638094178364518042L;

	/** Width in pixels of the highlight frame. */
	private static final int HIGHLIGHT_WIDTH = 2;

	private boolean highlighted = false;

	/**
	 * Follows the drags of the shared drag source; it is registered only while the panel is
	 * displayable.
	 */
	private final DragSourceAdapter dragWatcher = new DragSourceAdapter() {
		@Override
		public void dragMouseMoved(DragSourceDragEvent dsde) {
			Point p = dsde.getLocation();
			// The location can be null; the highlight then stays as it was.
			if (p == null) {
				return;
			}
			// The event gives the pointer in screen coordinates. p is converted in place to the
			// panel's coordinates, which contains() expects.
			SwingUtilities.convertPointFromScreen(p, DropSpotPanel.this);
			// The target actions are those of the drop target under the pointer; checking that the
			// panel has a drop target of its own keeps a parent's target from lighting it up.
			setHighlighted(contains(p) && getDropTarget() != null
					&& dsde.getTargetActions() != DnDConstants.ACTION_NONE);
		}

		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			setHighlighted(false);
		}
	};

	@Override
	public void addNotify() {
		super.addNotify();
		// The default drag source is shared and outlives the panel. The listeners are removed
		// again in removeNotify, or the drag source would keep this panel reachable.
		DragSource.getDefaultDragSource().addDragSourceListener(dragWatcher);
		DragSource.getDefaultDragSource().addDragSourceMotionListener(dragWatcher);
	}

	@Override
	public void removeNotify() {
		DragSource.getDefaultDragSource().removeDragSourceListener(dragWatcher);
		DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragWatcher);
		// Clears a frame left from a drag in progress, so a panel added again does not show it.
		setHighlighted(false);
		super.removeNotify();
	}

	/**
	 * Paints the highlight frame over the panel and its children.
	 */
	@Override
	public void paint(Graphics g) {
		// Children are painted first so the frame lies over them.
		super.paint(g);
		if (highlighted) {
			g.setColor(getForeground());
			for (int i = 0; i < HIGHLIGHT_WIDTH; i++) {
				// drawRect covers width + 1 pixels, hence the - 1. On a 100x50 panel this draws
				// (0,0,99,49) and (1,1,97,47).
				g.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
			}
		}
	}

	private void setHighlighted(boolean highlighted) {
		// Repaints only on a change, since dragMouseMoved fires for every pointer move.
		if (this.highlighted != highlighted) {
			this.highlighted = highlighted;
			repaint();
		}
	}
}
