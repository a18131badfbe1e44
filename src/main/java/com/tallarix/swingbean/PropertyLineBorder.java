package com.tallarix.swingbean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;

/**
 * A line border, optionally with rounded corners, that reads its colour, its thickness per side and its corner
 * roundness from client properties of the component it is painted on. The install methods set those properties
 * one by one, so a colour and a thickness given by separate style commands end up in the same border. Unset
 * values default to the component's foreground colour, a thickness of 1 and square corners.
 */
public class PropertyLineBorder extends AbstractBorder {
	private static final long serialVersionUID = -6045512183213524301L;

	/** Client property holding the line colour. */
	private static final String PROP_COLOR = "PropertyLineBorder.color";
	/** Client property holding the thickness of each side as Insets. */
	private static final String PROP_THICKNESS = "PropertyLineBorder.thickness";
	/** Client property holding the corner arc diameter. */
	private static final String PROP_ROUNDNESS = "PropertyLineBorder.roundness";

	/** The border holds no state of its own, so every component shares this one. */
	private static final PropertyLineBorder INSTANCE = new PropertyLineBorder();

	/**
	 * Installs the border with the same thickness on all sides.
	 *
	 * @param c the component; only JComponents can take the border
	 * @param color the line colour, or null to keep the current one
	 * @param thickness the thickness of every side, or null to keep the current one
	 */
	public static void install(Component c, Color color, Integer thickness) {
		install(c, color, thickness, thickness, thickness, thickness, null);
	}

	/**
	 * Installs the border with the same thickness on all sides.
	 *
	 * @param roundness the diameter of the corner arcs (0 for square corners), or null to keep the current one
	 */
	public static void install(Component c, Color color, Integer thickness, Integer roundness) {
		install(c, color, thickness, thickness, thickness, thickness, roundness);
	}

	/**
	 * Installs the border, changing only the values that are not null.
	 */
	public static void install(Component c, Color color, Integer top, Integer left, Integer bottom, Integer right,
			Integer roundness) {
		// Client properties exist only on JComponents; other components are left unchanged.
		if (!(c instanceof JComponent)) {
			return;
		}
		JComponent jc = (JComponent)c;
		if (color != null) {
			jc.putClientProperty(PROP_COLOR, color);
		}
		if (top != null || left != null || bottom != null || right != null) {
			// Sides not given keep their stored thickness, or 1 if none is stored. Passing only
			// top = 3 on a new component stores Insets(3, 1, 1, 1).
			Insets t = getThickness(jc);
			jc.putClientProperty(PROP_THICKNESS, new Insets(top != null ? top.intValue() : t.top,
					left != null ? left.intValue() : t.left,
					bottom != null ? bottom.intValue() : t.bottom,
					right != null ? right.intValue() : t.right));
		}
		if (roundness != null) {
			jc.putClientProperty(PROP_ROUNDNESS, roundness);
		}
		// The border is set only when it changes.
		if (jc.getBorder() != INSTANCE) {
			jc.setBorder(INSTANCE);
		}
		// Thickness sets the border insets, so the layout has to be redone.
		jc.revalidate();
		jc.repaint();
	}

	private static Insets getThickness(Component c) {
		if (c instanceof JComponent) {
			Object value = ((JComponent)c).getClientProperty(PROP_THICKNESS);
			if (value instanceof Insets) {
				return (Insets)value;
			}
		}
		return new Insets(1, 1, 1, 1);
	}

	private static int getRoundness(Component c) {
		if (c instanceof JComponent) {
			Object value = ((JComponent)c).getClientProperty(PROP_ROUNDNESS);
			if (value instanceof Integer) {
				return ((Integer)value).intValue();
			}
		}
		return 0;
	}

	private static Color getColor(Component c) {
		if (c instanceof JComponent) {
			Object value = ((JComponent)c).getClientProperty(PROP_COLOR);
			if (value instanceof Color) {
				return (Color)value;
			}
		}
		// Without a stored colour the foreground is read at each paint, so the line follows later
		// foreground changes.
		return c.getForeground();
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Insets t = getThickness(c);
		int arc = getRoundness(c);
		// The line is the outer shape minus the inner one. The inner arc is smaller by the
		// thickness on both sides, so arc 10 with left and right at 2 gives an inner width arc of
		// 6, never below 0.
		Area line = new Area(new RoundRectangle2D.Float(x, y, width, height, arc, arc));
		line.subtract(new Area(new RoundRectangle2D.Float(x + t.left, y + t.top, width - t.left - t.right,
				height - t.top - t.bottom, Math.max(0, arc - t.left - t.right), Math.max(0, arc - t.top - t.bottom))));
		// The copy keeps the colour and the antialiasing hint from leaking into the caller's
		// Graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			// Only rounded corners need antialiasing; square edges stay sharp.
			if (arc > 0) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			g2.setColor(getColor(c));
			g2.fill(line);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		Insets t = getThickness(c);
		// The Insets passed in is filled and returned, as AbstractBorder's contract asks.
		insets.set(t.top, t.left, t.bottom, t.right);
		return insets;
	}
}
