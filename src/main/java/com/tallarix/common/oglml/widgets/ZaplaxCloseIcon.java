/*
 * A square icon of side size that draws an antialiased X in the given colour. The stroke is
 * size/5, but never less than 1, and each end is inset by the truncated stroke. For size 18, the
 * stroke is 3.6 and the padding is 3, so one line runs from (x+3,y+3) to (x+15,y+15).
 */
package com.tallarix.common.oglml.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class ZaplaxCloseIcon implements Icon{
	private int size;
	private Color color = Color.WHITE;
	
	public ZaplaxCloseIcon(int size, Color color) {
		super();
		this.size = size;
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		//draw anti-aliased X
		float stroke = (size/5.0f >= 1.0f ? size/5.0f : 1.0f);
		
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	            RenderingHints.VALUE_ANTIALIAS_ON);
		
		((Graphics2D)g).setStroke(new BasicStroke(stroke,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		
		int padding = (int)stroke;
		g.setColor(color);
		g.drawLine(x+padding, y+padding, x+getIconWidth()-padding, y+getIconHeight()-padding);
		g.drawLine(x+getIconWidth()-padding, y+padding, x+padding, y+getIconHeight()-padding);
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

}
