/*
 * Paints a balloon border as a filled band with accent strips on its top and bottom edges, a
 * triangular pointer, and a one-pixel line under the title when the painted component is a
 * ZaplaxBalloonTip with a non-blank title. The constructor copies four UIManager colours into
 * static fields, so every new instance overwrites the colours that all instances paint with.
 * ZaplaxBalloonTip reads FOREGROUND_COLOR for its title and close icon. getBorderInsets and
 * paintBorder both reserve verticalOffset on the side picked by flipY, which keeps the content
 * clear of the pointer.
 */
package com.tallarix.common.oglml.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.UIManager;

import net.java.balloontip.styles.BalloonTipStyle;

public class ZaplaxBalloonStyle extends BalloonTipStyle{
	
	/**
	 * These are static and reassigned by each constructor call, so they stay null until the first
	 * instance exists.
	 */
	private static Color FILL_COLOR;
	private static Color ACCENT_COLOR;	
	private static Color TITLE_BORDER_COLOR;
	public static Color FOREGROUND_COLOR;
	
	private static final int BORDER_THICKNESS = 4;
	private static final int PADDING_X = 0;
	/**
	 * The top and bottom insets equal the accent strip thickness, so the content starts just
	 * inside the strips.
	 */
	private static final int PADDING_Y = BORDER_THICKNESS;
	private static final int POINTER_SIZE = 8;
	public static final int VERTICAL_OFFSET = 9;
	public static final int HORIZONTAL_OFFSET = 18;
	
	public static final Insets TITLE_PADDING = new Insets(10, 20, 10, 20);
	public static final int CLOSE_BUTTON_PADDING_TOP = 12;
	public static final int CLOSE_BUTTON_PADDING_RIGHT = 14;
	public static final int CLOSE_BUTTON_PADDING_BOTTOM = 5;
	/**
	 * One path is reused for every paint; paintBorder resets it after filling so that segments do
	 * not pile up across repaints.
	 */
	private GeneralPath pointer;
	
	public ZaplaxBalloonStyle() {
		FILL_COLOR = UIManager.getColor("Color.listbg");
		ACCENT_COLOR = UIManager.getColor("Color.selected");
		TITLE_BORDER_COLOR = UIManager.getColor("Color.divider");
		FOREGROUND_COLOR = UIManager.getColor("Color.inactivetext");

		pointer = new GeneralPath();
	}
	
	/* BORDER METHODS */
	
	@Override
	public Insets getBorderInsets(Component c) {
		//we don't bother adding any padding since the title component should have that
		if (flipY)
			return new Insets(verticalOffset + PADDING_Y, 0, PADDING_Y, 0);
		else
			return new Insets(PADDING_Y, 0, PADDING_Y + verticalOffset, 0);

	}
	
	/**
	 * With flipY false, y 0, height 100 and verticalOffset 9, yTop is 0 and yBottom is 91. The
	 * strips then cover 0–4 and 87–91, and the pointer tip lands at 99, inside the reserved
	 * offset.
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int yTop;
		int yBottom;
		
		if(flipY)	{
			yTop = y+verticalOffset;
			yBottom = y+height;
		} else {
			yTop = y;
			yBottom = y+height-verticalOffset;
		}

		// fill color
		g2d.setPaint(FILL_COLOR);
		g.fillRect(x, yTop, width, yBottom - yTop);
		
		// accent top/bottom edge
		g2d.setPaint(ACCENT_COLOR);
		g.fillRect(x, yTop, width, BORDER_THICKNESS);
		g.fillRect(x, yBottom - BORDER_THICKNESS, width, BORDER_THICKNESS );
		
		// draw the pointer on the side given by the flip flags
		if(!flipX && !flipY) {
			// With horizontalOffset 18, the base runs from x+10 to x+26 on yBottom and the tip
			// sits at x+18, yBottom+8. flipX mirrors this measurement from the right edge.
			pointer.moveTo(x+horizontalOffset-POINTER_SIZE, yBottom);
			pointer.lineTo(x+horizontalOffset, yBottom+POINTER_SIZE);
			pointer.lineTo(x+horizontalOffset+POINTER_SIZE, yBottom);
		} else if (flipX && !flipY) {
			pointer.moveTo(x+width-horizontalOffset-POINTER_SIZE, yBottom);
			pointer.lineTo(x+width-horizontalOffset, yBottom+POINTER_SIZE);
			pointer.lineTo(x+width-horizontalOffset+POINTER_SIZE, yBottom);
		} else if (!flipX && flipY) {
			pointer.moveTo(x+horizontalOffset+POINTER_SIZE, yTop);
			pointer.lineTo(x+horizontalOffset, yTop-POINTER_SIZE);
			pointer.lineTo(x+horizontalOffset-POINTER_SIZE, yTop);
		} else if (flipX && flipY) {
			pointer.moveTo(x+width-horizontalOffset+POINTER_SIZE, yTop);
			pointer.lineTo(x+width-horizontalOffset, yTop-POINTER_SIZE);
			pointer.lineTo(x+width-horizontalOffset-POINTER_SIZE, yTop);
		}
		
		pointer.closePath();
		g2d.fill(pointer); // shape + fill
		pointer.reset();
		
		// The line sits below the top strip plus the title label's current height.
		if(c instanceof ZaplaxBalloonTip && ((ZaplaxBalloonTip)c).getTitle()!= null && !"".equals(((ZaplaxBalloonTip)c).getTitle().trim())) {
			int yOffset = yTop + PADDING_Y + ((ZaplaxBalloonTip)c).getTitleHeight();
			
			// draw a line under the title text
			g2d.setPaint(TITLE_BORDER_COLOR);
			g2d.fillRect(x, yOffset, width, 1);
		}
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	
	/**
	 * The border counts as opaque only when the fill colour has alpha 255.
	 */
	public boolean isBorderOpaque() {
		if(FILL_COLOR.getAlpha()==255) {
			return true;
		} else {
			return false;
		}
	}
	
}
