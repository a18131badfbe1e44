package com.tallarix.swingbean;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * A viewport that scrolls its view by pages, a page being the visible extent along each axis. The view can be
 * dragged; with pan by page (the default) a drag ends by sliding on to the next page in the drag's direction,
 * otherwise the view stays where it was let go.
 */
public class PageScrollingViewport extends JViewport implements IPageScrollingViewport,
		PanningEventQueueHelper.IPannable, PanningEventQueueHelper.IPanDelegate {
	private static final long serialVersionUID = -5062312549612014217L;

	/** Time between two animation steps, in milliseconds. */
	private static final int ANIMATION_TICK = 15;
	/** Time a page change takes, in milliseconds. */
	private static final int ANIMATION_TIME = 250;

	private boolean panByPage = true;
	private final Timer animation;
	private Point animationStart;
	private Point animationTarget;
	private long animationStartTime;

	/** Where the current gesture started, in viewport coordinates; null without a gesture. */
	private Point dragStart;
	/** The view position when the gesture started. */
	private Point dragStartPosition;
	private boolean dragging;

	public PageScrollingViewport() {
		setOpaque(false);
		animation = new Timer(ANIMATION_TICK, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				animate();
			}
		});
		// Drags are only delivered through the panning event queue.
		PanningEventQueueHelper.install();
	}

	@Override
	public JViewport getViewport() {
		return this;
	}

	@Override
	public void addViewportChangeListener(ChangeListener l) {
		addChangeListener(l);
	}

	@Override
	public void removeViewportChangeListener(ChangeListener l) {
		removeChangeListener(l);
	}

	@Override
	public void notifyUpdated() {
		fireStateChanged();
	}

	@Override
	public void setPanByPage(boolean panByPage) {
		this.panByPage = panByPage;
	}

	@Override
	public boolean isPanByPage() {
		return panByPage;
	}

	private int getExtent(boolean x) {
		Dimension extent = getExtentSize();
		return x ? extent.width : extent.height;
	}

	private int getViewLength(boolean x) {
		Dimension view = getViewSize();
		return x ? view.width : view.height;
	}

	/**
	 * The furthest the view can be scrolled along the axis.
	 */
	private int getMaxPosition(boolean x) {
		return Math.max(0, getViewLength(x) - getExtent(x));
	}

	@Override
	public int getNumPages(boolean x) {
		int extent = getExtent(x);
		// The extent is 0 before the viewport is laid out; this returns 1 instead of dividing by
		// zero.
		if (extent <= 0) {
			return 1;
		}
		// Ceiling division: a 1000-pixel view with a 300-pixel extent has (1000 + 299) / 300 = 4
		// pages. An empty view still counts as one page.
		return Math.max(1, (getViewLength(x) + extent - 1) / extent);
	}

	/**
	 * The page nearest to the view position; at the end of the view, the last page.
	 */
	@Override
	public int getCurrentPage(boolean x) {
		int extent = getExtent(x);
		if (extent <= 0) {
			return 1;
		}
		Point position = getViewPosition();
		int pos = x ? position.x : position.y;
		// The last page is usually shorter and starts at the maximum position. With the view at
		// 1000, extent 300 and position 700, rounding gives page 3, but this returns page 4.
		if (pos >= getMaxPosition(x)) {
			return getNumPages(x);
		}
		// Adding half an extent rounds to the nearest page: position 400 with extent 300 gives
		// (400 + 150) / 300 + 1 = page 2.
		return Math.min(getNumPages(x), (pos + extent / 2) / extent + 1);
	}

	/**
	 * The view position along the axis that shows the page; the last page ends at the end of the view.
	 */
	private int getPagePosition(int page, boolean x) {
		// Page 4 of the example above would start at 900, so it is held back to the maximum
		// position, 700.
		return Math.min((page - 1) * getExtent(x), getMaxPosition(x));
	}

	@Override
	public void scrollToNearestPage(boolean animate) {
		scrollTo(new Point(getPagePosition(getCurrentPage(true), true), getPagePosition(getCurrentPage(false), false)),
				animate);
	}

	@Override
	public boolean scrollToPage(int page, boolean horizontal, boolean animate) {
		if (!canScrollToPage(page, horizontal)) {
			return false;
		}
		// an axis that is not changed keeps the position a running animation is heading for
		Point target = new Point(animation.isRunning() ? animationTarget : getViewPosition());
		if (horizontal) {
			target.x = getPagePosition(page, true);
		} else {
			target.y = getPagePosition(page, false);
		}
		scrollTo(target, animate);
		return true;
	}

	@Override
	public boolean canScrollToPage(int page, boolean horizontal) {
		return page >= 1 && page <= getNumPages(horizontal);
	}

	private void scrollTo(Point target, boolean animate) {
		// A running animation is stopped so it stops moving the view towards its old target.
		animation.stop();
		if (!animate) {
			setViewPosition(target);
			return;
		}
		// The animation starts wherever the view is now, which may be partway through an earlier
		// animation.
		animationStart = getViewPosition();
		animationTarget = target;
		animationStartTime = System.currentTimeMillis();
		animation.start();
	}

	/**
	 * Moves the view one step along an eased path from the start to the target position.
	 */
	private void animate() {
		float t = Math.min(1f, (System.currentTimeMillis() - animationStartTime) / (float)ANIMATION_TIME);
		// Ease-out: at half the time (t = 0.5) the view has covered 0.75 of the way.
		float eased = 1f - (1f - t) * (1f - t);
		setViewPosition(new Point(Math.round(animationStart.x + (animationTarget.x - animationStart.x) * eased),
				Math.round(animationStart.y + (animationTarget.y - animationStart.y) * eased)));
		if (t >= 1f) {
			animation.stop();
		}
	}

	@Override
	public PanningEventQueueHelper.IPanDelegate getPanDelegate() {
		return this;
	}

	@Override
	public boolean checkDragStart(MouseEvent e, Component c) {
		// This stops the animation so it does not move the view under the finger. Returning false
		// lets the press reach the component.
		animation.stop();
		dragStart = e.getPoint();
		dragStartPosition = getViewPosition();
		dragging = false;
		return false;
	}

	/**
	 * Takes the gesture once the mouse has moved further than the drag threshold along an axis that can scroll,
	 * and moves the view with the mouse from then on.
	 */
	@Override
	public boolean checkDrag(MouseEvent e) {
		if (dragStart == null) {
			return false;
		}
		int dx = dragStart.x - e.getX();
		int dy = dragStart.y - e.getY();
		// Movement along an axis that cannot scroll is ignored, so it counts neither towards the
		// threshold nor as a drag.
		if (getMaxPosition(true) == 0) {
			dx = 0;
		}
		if (getMaxPosition(false) == 0) {
			dy = 0;
		}
		if (!dragging) {
			int threshold = DragSource.getDragThreshold();
			// Below the threshold the gesture stays with the component, so ordinary clicks still
			// work.
			if (Math.abs(dx) <= threshold && Math.abs(dy) <= threshold) {
				return false;
			}
			dragging = true;
		}
		// The position is held between 0 and the maximum position on each axis.
		setViewPosition(new Point(Math.max(0, Math.min(getMaxPosition(true), dragStartPosition.x + dx)),
				Math.max(0, Math.min(getMaxPosition(false), dragStartPosition.y + dy))));
		return true;
	}

	/**
	 * Ends a drag; with pan by page the view slides on to the page after (or before) the one the drag started
	 * on, in the direction of the drag.
	 *
	 * @return true if the view was dragged
	 */
	@Override
	public boolean dragComplete(MouseEvent event) {
		boolean wasDragging = dragging;
		// Without pan by page the view stays where the drag left it.
		if (dragging && panByPage) {
			Point position = getViewPosition();
			Point target = new Point(pageTarget(position.x - dragStartPosition.x, dragStartPosition.x, true),
					pageTarget(position.y - dragStartPosition.y, dragStartPosition.y, false));
			scrollTo(target, true);
		}
		dragStart = null;
		dragging = false;
		return wasDragging;
	}

	/**
	 * The position of the page next to the start page in the direction moved, or of the start page itself if
	 * the view did not move along the axis.
	 */
	private int pageTarget(int moved, int startPosition, boolean x) {
		int extent = getExtent(x);
		if (extent <= 0) {
			return startPosition;
		}
		// The drag starts from a page position, so plain division finds the start page. At the end
		// of the view that page is the last one.
		int startPage = startPosition >= getMaxPosition(x) ? getNumPages(x) : startPosition / extent + 1;
		// Any movement along the axis goes exactly one page; no movement stays on the start page.
		int page = startPage + Integer.signum(moved);
		page = Math.max(1, Math.min(getNumPages(x), page));
		return getPagePosition(page, x);
	}
}
