package com.tallarix.common.oglml.format;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A drop shadow along the right and bottom edges, as under a popup lifted off the page. The
 * shadow is {@link #SHADOW_SIZE} pixels wide and fades from translucent black at the component's
 * edge to nothing; it starts {@link #SHADOW_SIZE} pixels in from the top and left corners, as if
 * cast by a light from the upper left. The border is not opaque: what lies under the shadow shows
 * through it when the component itself is not opaque.
 */
public final class ShadowPopupBorder extends AbstractBorder {
	private static final long serialVersionUID = 2840616379410291342L;

	/** Width of the shadow, in pixels. */
	private static final int SHADOW_SIZE = 5;
	/** Alpha of the innermost, darkest line of the shadow. */
	private static final int MAX_ALPHA = 96;

	private static final ShadowPopupBorder instance = new ShadowPopupBorder();

	/**
	 * @return the shared border (it holds no state)
	 */
	public static Border getInstance() {
		return instance;
	}

	private ShadowPopupBorder() {
		// one shared instance, from getInstance()
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color oldColor = g.getColor();
		// right and bottom mark where the shadow starts. With x 0 and width 100, the vertical
		// lines fall at x 95 to 99, out to the border's outer edge.
		int right = x + width - SHADOW_SIZE;
		int bottom = y + height - SHADOW_SIZE;
		// One line per step out from the edge on each side, each fainter than the one inside it.
		for (int i = 0; i < SHADOW_SIZE; i++) {
			// Alpha falls off linearly with integer division: with a size of 5 and a maximum of
			// 96, the lines get 96, 76, 57, 38 and 19.
			g.setColor(new Color(0, 0, 0, MAX_ALPHA * (SHADOW_SIZE - i) / SHADOW_SIZE));
			g.drawLine(right + i, y + SHADOW_SIZE + i, right + i, bottom + i);
			// The bottom line stops one pixel short of the vertical one, so the shared corner
			// pixel is drawn once and not darkened twice.
			g.drawLine(x + SHADOW_SIZE + i, bottom + i, right + i - 1, bottom + i);
		}
		g.setColor(oldColor);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Only the bottom and right are inset, leaving room for the shadow outside the content.
		insets.set(0, 0, SHADOW_SIZE, SHADOW_SIZE);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
