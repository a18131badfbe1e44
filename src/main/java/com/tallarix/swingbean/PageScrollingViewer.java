package com.tallarix.swingbean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Shows a page scrolling viewport with buttons that turn its pages: a previous and a next page button above and
 * below it for vertical paging, and left and right of it for horizontal paging. The buttons are large enough for
 * touch screens and are enabled only while there is a page to turn to. The view can also be dragged.
 */
public class PageScrollingViewer extends JPanel {
	private static final long serialVersionUID = -2936474950880216787L;

	/** Thickness of the page buttons, in pixels. */
	private static final int BUTTON_SIZE = 30;

	private final IPageScrollingViewport viewport;
	private final boolean hideUnlessNeeded;
	private JButton previousX;
	private JButton nextX;
	private JButton previousY;
	private JButton nextY;

	/**
	 * Shows the view in a new {@link PageScrollingViewport}.
	 *
	 * @param view the component to page through
	 * @param vertical true for buttons that turn vertical pages
	 * @param horizontal true for buttons that turn horizontal pages
	 * @param hideUnlessNeeded true to show an axis' buttons only while there is more than one page along it
	 */
	public PageScrollingViewer(Component view, boolean vertical, boolean horizontal, boolean hideUnlessNeeded) {
		this(createViewport(view), vertical, horizontal, hideUnlessNeeded);
	}

	/**
	 * @param viewport the viewport to show; it must be a component
	 * @param vertical true for buttons that turn vertical pages
	 * @param horizontal true for buttons that turn horizontal pages
	 * @param hideUnlessNeeded true to show an axis' buttons only while there is more than one page along it
	 */
	public PageScrollingViewer(IPageScrollingViewport viewport, boolean vertical, boolean horizontal,
			boolean hideUnlessNeeded) {
		super(new BorderLayout());
		this.viewport = viewport;
		this.hideUnlessNeeded = hideUnlessNeeded;
		setOpaque(false);
		PanningEventQueueHelper.install();
		// The viewport must be a Component; otherwise this cast throws ClassCastException.
		add((Component)viewport, BorderLayout.CENTER);
		if (vertical) {
			previousY = createButton(SwingConstants.NORTH, false, -1);
			nextY = createButton(SwingConstants.SOUTH, false, 1);
			add(previousY, BorderLayout.NORTH);
			add(nextY, BorderLayout.SOUTH);
		}
		if (horizontal) {
			previousX = createButton(SwingConstants.WEST, true, -1);
			nextX = createButton(SwingConstants.EAST, true, 1);
			add(previousX, BorderLayout.WEST);
			add(nextX, BorderLayout.EAST);
		}
		// Keeps the buttons in step with any scrolling, including drags, not only with their own
		// clicks.
		viewport.addViewportChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateButtons();
			}
		});
		// Sets the initial state, before any change has been reported.
		updateButtons();
	}

	private static IPageScrollingViewport createViewport(Component view) {
		PageScrollingViewport viewport = new PageScrollingViewport();
		viewport.setView(view);
		return viewport;
	}

	/**
	 * @param direction the arrow's direction
	 * @param horizontal the axis the button turns pages along
	 * @param step -1 for the previous page, 1 for the next
	 */
	private JButton createButton(int direction, final boolean horizontal, final int step) {
		JButton button = new BasicArrowButton(direction) {
			private static final long serialVersionUID = 1L;

			// BorderLayout uses only the height of NORTH and SOUTH and the width of WEST and EAST.
			// Each button therefore spans its side and is 30 pixels thick.
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(BUTTON_SIZE, BUTTON_SIZE);
			}
		};
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Counts from the page currently shown. A missing page is normally unreachable,
				// since updateButtons disables its button.
				viewport.scrollToPage(viewport.getCurrentPage(horizontal) + step, horizontal, true);
			}
		});
		return button;
	}

	/**
	 * Enables each button while its page exists and, when asked for, shows an axis' buttons only while the axis
	 * has more than one page.
	 */
	private void updateButtons() {
		updateButtons(previousX, nextX, true);
		updateButtons(previousY, nextY, false);
	}

	private void updateButtons(JButton previous, JButton next, boolean horizontal) {
		// Both buttons of an axis are created together, so one null means the axis has no buttons.
		if (previous == null) {
			return;
		}
		int page = viewport.getCurrentPage(horizontal);
		previous.setEnabled(viewport.canScrollToPage(page - 1, horizontal));
		next.setEnabled(viewport.canScrollToPage(page + 1, horizontal));
		// Hidden buttons still get their enabled state, so they are correct when they reappear.
		boolean visible = !hideUnlessNeeded || viewport.getNumPages(horizontal) > 1;
		previous.setVisible(visible);
		next.setVisible(visible);
	}
}
