package com.tallarix.swingbean;

import javax.swing.JViewport;
import javax.swing.event.ChangeListener;

/**
 * A view area that scrolls page by page, shown by a {@link PageScrollingViewer}. Pages are numbered from 1, and
 * each axis has its own pages. Implementations are components.
 */
public interface IPageScrollingViewport {
	/**
	 * @return the Swing viewport behind this one, or null if there is none
	 */
	public JViewport getViewport();

	/**
	 * Registers a listener told whenever the position, the pages or the content change.
	 */
	public void addViewportChangeListener(ChangeListener l);

	/**
	 * Takes a listener given to addViewportChangeListener. PageScrollingViewer relies on these
	 * notifications to keep its buttons' enabled state and visibility current.
	 */
	public void removeViewportChangeListener(ChangeListener l);

	/**
	 * Tells the listeners that the viewport has changed.
	 */
	public void notifyUpdated();

	/**
	 * @param panByPage true if a drag should end on a page, false if it may stop anywhere
	 */
	public void setPanByPage(boolean panByPage);

	/**
	 * Reports the mode set with setPanByPage.
	 */
	public boolean isPanByPage();

	/**
	 * @param x true for the horizontal axis, false for the vertical one
	 * @return the number of pages along the axis, at least 1
	 */
	public int getNumPages(boolean x);

	/**
	 * @param x true for the horizontal axis, false for the vertical one
	 * @return the page shown along the axis, from 1
	 */
	public int getCurrentPage(boolean x);

	/**
	 * Scrolls so that the nearest page is shown exactly.
	 */
	public void scrollToNearestPage(boolean animate);

	/**
	 * @return false if there is no such page, true once the scroll has started
	 */
	public boolean scrollToPage(int page, boolean horizontal, boolean animate);

	/**
	 * @return true if the page exists along the axis
	 */
	public boolean canScrollToPage(int page, boolean horizontal);
}
