package com.tallarix.swingbean.ui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that places its children with an {@link AbsoluteLayoutManager}. Children may overlap, so the panel
 * tells Swing that it cannot use optimized drawing.
 */
public class AbsolutePanel extends JPanel {
	private static final long serialVersionUID = 2094383061425733215L;

	public AbsolutePanel() {
		// The manager needs its own container for conversions and stacking order.
		setLayout(new AbsoluteLayoutManager(this));
	}

	/**
	 * @param createIfMissing install a new absolute layout when the panel uses another layout
	 * @return the panel's absolute layout, or null when it uses another layout and createIfMissing is false
	 */
	public AbsoluteLayoutManager getAbsoluteLayout(boolean createIfMissing) {
		LayoutManager layout = getLayout();
		if (layout instanceof AbsoluteLayoutManager) {
			return (AbsoluteLayoutManager)layout;
		}
		if (!createIfMissing) {
			return null;
		}
		// Children added under the old layout carry no constraints here, so they keep their bounds
		// at their preferred size.
		AbsoluteLayoutManager absLayout = new AbsoluteLayoutManager(this);
		setLayout(absLayout);
		return absLayout;
	}

	@Override
	public boolean isOptimizedDrawingEnabled() {
		// False makes Swing paint overlapping children fully in their stacking order.
		return false;
	}
}
