package com.tallarix.swingbean;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Draws a line through a series of points in the foreground colour, optionally with an arrow head at the first
 * and/or the last point. The points are pixels, or percentages of the component's size. Without diagonals, each
 * step between two points that differ in both x and y is drawn as a horizontal line followed by a vertical one.
 */
public class LineSegments extends JComponent {
	private static final long serialVersionUID = -5468201434627436651L;

	private final Point[] points;
	private final boolean percent;
	private boolean arrowStart;
	private boolean arrowEnd;
	private boolean noDiagonals;
	private int lineWidth = 1;

	/**
	 * @param points the points to join, in order
	 * @param percentCoordinates true if the coordinates are percentages (0 to 100) of the width and height
	 */
	public LineSegments(Point[] points, boolean percentCoordinates) {
		// The array is kept, not copied, so points changed later are drawn on the next paint.
		this.points = points;
		this.percent = percentCoordinates;
		// Only the line is painted, so the parent must show through the rest.
		setOpaque(false);
	}

	public void setArrowStart(boolean arrowStart) {
		this.arrowStart = arrowStart;
		repaint();
	}

	public void setArrowEnd(boolean arrowEnd) {
		this.arrowEnd = arrowEnd;
		repaint();
	}

	/**
	 * @param noDiagonals true to replace each diagonal step by a horizontal and a vertical line
	 */
	public void setNoDiagonals(boolean noDiagonals) {
		this.noDiagonals = noDiagonals;
		repaint();
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
		// The preferred size depends on the line width, so the layout is redone as well.
		revalidate();
		repaint();
	}

	/**
	 * Length of an arrow head; its base is as wide as it is long.
	 */
	private int getArrowLength() {
		// For example, width 1 gives 9 pixels and width 3 gives 15.
		return 3 * lineWidth + 6;
	}

	/**
	 * With pixel coordinates, the area that holds all points, the line and the arrow heads.
	 */
	@Override
	public Dimension getPreferredSize() {
		// Percentage points scale with the component, so they give no natural size.
		if (isPreferredSizeSet() || percent || points.length == 0) {
			return super.getPreferredSize();
		}
		int maxX = 0;
		int maxY = 0;
		for (Point p : points) {
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		// An arrow head reaches half its length to each side of the point. With arrows and width 2
		// this gives 12 / 2 + 1 = 7 pixels past the furthest point.
		int pad = (arrowStart || arrowEnd) ? getArrowLength() / 2 + 1 : lineWidth;
		return new Dimension(maxX + pad, maxY + pad);
	}

	/**
	 * The points in pixels, with the corner points added when diagonals are not allowed.
	 */
	private List<Point2D> getPath() {
		List<Point2D> path = new ArrayList<Point2D>();
		// The inset keeps a line at 0% or 100% fully inside. With width 3 on 200 pixels, 100%
		// lands at 1.5 + 197 = 198.5.
		double inset = lineWidth / 2d;
		for (Point p : points) {
			Point2D next;
			if (percent) {
				next = new Point2D.Double(inset + p.x * (getWidth() - 2 * inset) / 100d,
						inset + p.y * (getHeight() - 2 * inset) / 100d);
			} else {
				next = new Point2D.Double(p.x, p.y);
			}
			if (noDiagonals && !path.isEmpty()) {
				Point2D last = path.get(path.size() - 1);
				if (last.getX() != next.getX() && last.getY() != next.getY()) {
					// The corner point makes the step horizontal first, then vertical.
					path.add(new Point2D.Double(next.getX(), last.getY()));
				}
			}
			path.add(next);
		}
		return path;
	}

	@Override
	protected void paintComponent(Graphics g) {
		List<Point2D> path = getPath();
		// Fewer than two points give no line and no direction for an arrow.
		if (path.size() < 2) {
			return;
		}
		// A copy keeps the hints, stroke and colour from leaking into other painting.
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(getForeground());
			int last = path.size() - 1;
			int arrowLength = getArrowLength();
			if (arrowStart) {
				// The start arrow points from the second point towards the first.
				fillArrow(g2, path.get(1), path.get(0), arrowLength);
				// the line stops at the base of the arrow head so that it does not stick out beside the tip
				path.set(0, shorten(path.get(1), path.get(0), arrowLength));
			}
			if (arrowEnd) {
				fillArrow(g2, path.get(last - 1), path.get(last), arrowLength);
				path.set(last, shorten(path.get(last - 1), path.get(last), arrowLength));
			}
			Path2D.Double line = new Path2D.Double();
			line.moveTo(path.get(0).getX(), path.get(0).getY());
			for (int i = 1; i < path.size(); i++) {
				line.lineTo(path.get(i).getX(), path.get(i).getY());
			}
			// Butt caps end the line exactly at the arrow base; other caps would reach past it.
			g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
			g2.draw(line);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * The point that lies the given distance before tip on the way from "from", but not beyond "from".
	 */
	private static Point2D shorten(Point2D from, Point2D tip, double distance) {
		double length = from.distance(tip);
		// Two equal points give no direction; this also avoids dividing by zero.
		if (length == 0) {
			return tip;
		}
		// The cap keeps the shortened point from passing "from".
		double f = Math.min(distance, length) / length;
		return new Point2D.Double(tip.getX() + (from.getX() - tip.getX()) * f, tip.getY() + (from.getY() - tip.getY()) * f);
	}

	/**
	 * Fills an arrow head with its tip at tip, pointing away from "from".
	 */
	private static void fillArrow(Graphics2D g2, Point2D from, Point2D tip, int arrowLength) {
		double angle = Math.atan2(tip.getY() - from.getY(), tip.getX() - from.getX());
		Path2D.Double head = new Path2D.Double();
		// The head is built pointing along +x with its tip at the origin, then turned. Length 9
		// gives (0,0), (-9,4.5) and (-9,-4.5).
		head.moveTo(0, 0);
		head.lineTo(-arrowLength, arrowLength / 2d);
		head.lineTo(-arrowLength, -arrowLength / 2d);
		head.closePath();
		// A second copy, so the translation and rotation do not move the line drawn after it with
		// g2.
		Graphics2D g = (Graphics2D)g2.create();
		try {
			g.translate(tip.getX(), tip.getY());
			g.rotate(angle);
			g.fill(head);
		} finally {
			g.dispose();
		}
	}
}
