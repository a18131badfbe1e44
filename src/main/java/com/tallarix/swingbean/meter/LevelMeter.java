package com.tallarix.swingbean.meter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A row of LEDs showing a level: first the green LEDs, then the yellow ones, then the red ones, running left to
 * right when horizontal and bottom to top when vertical. The first "level" LEDs are lit, the others are drawn
 * dimmed.
 */
public class LevelMeter extends JComponent {
	private static final long serialVersionUID = 2874913502981374116L;

	/** Space between two LEDs, in pixels. */
	private static final int GAP = 1;

	private boolean horizontal;
	private int greenLEDCount;
	private int yellowLEDCount;
	private int redLEDCount;
	private int level;

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
		repaint();
	}

	public void setGreenLEDCount(int count) {
		this.greenLEDCount = count;
		repaint();
	}

	public void setYellowLEDCount(int count) {
		this.yellowLEDCount = count;
		repaint();
	}

	public void setRedLEDCount(int count) {
		this.redLEDCount = count;
		repaint();
	}

	/**
	 * @return the number of green, yellow and red LEDs together
	 */
	public int getTotalLEDs() {
		return greenLEDCount + yellowLEDCount + redLEDCount;
	}

	/**
	 * @param level the number of LEDs to light, counted from the green end
	 */
	public void setLevel(int level) {
		// Repaints only on a change, since the level may be set very often. A level above the
		// total lights every LED; 0 or less lights none.
		if (this.level != level) {
			this.level = level;
			repaint();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		int total = getTotalLEDs();
		// With no LEDs there is nothing to draw, and the division below would divide by zero.
		if (total <= 0) {
			return;
		}
		Insets insets = getInsets();
		int x = insets.left;
		int y = insets.top;
		int width = getWidth() - insets.left - insets.right;
		int height = getHeight() - insets.top - insets.bottom;
		int length = horizontal ? width : height;
		for (int i = 0; i < total; i++) {
			// Integer division spreads the rounding over the LEDs so they fill the length exactly.
			// With length 100 and 3 LEDs the starts are 0, 33 and 66 and the ends 32, 65 and 100,
			// because only the last LED has no gap after it.
			int start = i * length / total;
			int end = (i + 1) * length / total - (i < total - 1 ? GAP : 0);
			Color color = i < greenLEDCount ? Color.GREEN : (i < greenLEDCount + yellowLEDCount ? Color.YELLOW : Color.RED);
			g.setColor(i < level ? color : color.darker().darker().darker());
			if (horizontal) {
				// At least one pixel, so every LED stays visible when the length is shorter than
				// the LEDs and gaps need.
				g.fillRect(x + start, y, Math.max(1, end - start), height);
			} else {
				// LED 0 sits at the bottom
				g.fillRect(x, y + height - end, width, Math.max(1, end - start));
			}
		}
	}
}
