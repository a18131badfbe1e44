package com.tallarix.common.lnf;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

/**
 * Paints background images into a rectangle. {@link #paint9} is the nine-patch painter: the image
 * is cut into nine parts by a set of insets, the four corners are drawn at their own size, the
 * edges are stretched along their length and the centre both ways, so a frame image fits any size
 * without its corners being distorted. {@link #paintBackgroundImage} covers the other fill modes of
 * the "bg-fill" style.
 */
public final class Paint9 {

	private Paint9() {
		// static methods only
	}

	/**
	 * Paints an image into a rectangle. Fill modes (any case; null or unknown means "none"):
	 * <ul>
	 * <li>none: the image at its own size</li>
	 * <li>horizontal: stretched to the width, own height</li>
	 * <li>vertical: stretched to the height, own width</li>
	 * <li>both: stretched to the width and the height</li>
	 * <li>shrink: scaled down, keeping its aspect ratio, only when it does not fit</li>
	 * <li>fit: scaled up or down, keeping its aspect ratio, until it just fits</li>
	 * <li>crop: scaled, keeping its aspect ratio, until it covers the whole rectangle</li>
	 * <li>tile: repeated at its own size from the top left corner</li>
	 * <li>paint9: the nine-patch of {@link #paint9} with no insets given, which stretches the whole
	 * image like "both"</li>
	 * </ul>
	 * The alignment places an image that does not fill the rectangle exactly: it holds "north",
	 * "south", "east" and/or "west" (for example "northeast"); a direction it lacks is centred, so
	 * null or "center" centres both ways. Nothing is painted outside the rectangle.
	 */
	public static void paintBackgroundImage(Graphics2D g, int x, int y, int w, int h, Image img,
			String fillMode, String alignment) {
		int imgW = img.getWidth(null);
		int imgH = img.getHeight(null);
		// Image.getWidth(null) is -1 while the size is still unknown; an empty image or rectangle
		// paints nothing.
		if (imgW <= 0 || imgH <= 0 || w <= 0 || h <= 0) {
			return;
		}
		String mode = (fillMode == null) ? "none" : fillMode.toLowerCase();
		if ("paint9".equals(mode)) {
			// With zero insets every cut lies on the image border, so only the centre cell is
			// drawn, stretched to w x h.
			paint9(g, x, y, w, h, img, new Insets(0, 0, 0, 0));
			return;
		}

		// A copy, so the clip and the hint never reach the caller's Graphics; disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clipRect(x, y, w, h);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if ("tile".equals(mode)) {
				// The last row and column of tiles overhang the rectangle and are cut off by the
				// clip.
				for (int ty = y; ty < y + h; ty += imgH) {
					for (int tx = x; tx < x + w; tx += imgW) {
						g2.drawImage(img, tx, ty, null);
					}
				}
				return;
			}

			// Largest scale at which the whole image fits: a 200x100 image in 100x100 gives
			// min(0.5, 1.0) = 0.5, drawn 100x50.
			double fitScale = Math.min((double) w / imgW, (double) h / imgH);
			int drawW = imgW;
			int drawH = imgH;
			switch (mode) {
			case "horizontal":
				drawW = w;
				break;
			case "vertical":
				drawH = h;
				break;
			case "both":
				drawW = w;
				drawH = h;
				break;
			case "shrink":
				if (fitScale < 1) {
					drawW = (int) Math.round(imgW * fitScale);
					drawH = (int) Math.round(imgH * fitScale);
				}
				break;
			case "fit":
				drawW = (int) Math.round(imgW * fitScale);
				drawH = (int) Math.round(imgH * fitScale);
				break;
			case "crop":
				// Smallest scale that covers both ways: the same case gives max(0.5, 1.0) = 1.0,
				// drawn 200x100 and clipped to 100x100.
				double coverScale = Math.max((double) w / imgW, (double) h / imgH);
				drawW = (int) Math.round(imgW * coverScale);
				drawH = (int) Math.round(imgH * coverScale);
				break;
			default:
				// "none" and unknown modes keep the image's own size
				break;
			}

			String align = (alignment == null) ? "" : alignment.toLowerCase();
			// Goes negative when the image is larger than the rectangle: w 100, drawW 200 gives x
			// - 50, centring the overhang.
			int drawX = x + (w - drawW) / 2;
			// West is checked first, so a value holding both "west" and "east" aligns west; north
			// likewise wins over south.
			if (align.contains("west")) {
				drawX = x;
			} else if (align.contains("east")) {
				drawX = x + w - drawW;
			}
			int drawY = y + (h - drawH) / 2;
			if (align.contains("north")) {
				drawY = y;
			} else if (align.contains("south")) {
				drawY = y + h - drawH;
			}
			g2.drawImage(img, drawX, drawY, drawW, drawH, null);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Nine-patch painting. The insets mark, in image pixels, the corners and edges of the image:
	 * corners are drawn unscaled, the top and bottom edges are stretched to the width, the left
	 * and right edges to the height, and the centre both ways. When the rectangle is narrower (or
	 * lower) than the two insets together, those corners and edges are scaled down to share the
	 * space in proportion.
	 */
	public static void paint9(Graphics2D g, int x, int y, int w, int h, Image img, Insets insets) {
		int imgW = img.getWidth(null);
		int imgH = img.getHeight(null);
		if (imgW <= 0 || imgH <= 0 || w <= 0 || h <= 0) {
			return;
		}
		// Source cuts, kept inside the image.
		int sLeft = Math.min(Math.max(insets.left, 0), imgW);
		// Limited to what the left cut leaves, so sLeft + sRight never exceeds imgW and the middle
		// strip is never negative.
		int sRight = Math.min(Math.max(insets.right, 0), imgW - sLeft);
		int sTop = Math.min(Math.max(insets.top, 0), imgH);
		int sBottom = Math.min(Math.max(insets.bottom, 0), imgH - sTop);

		// Destination cuts, the same as the source unless the rectangle is too small for them.
		int dLeft = sLeft;
		int dRight = sRight;
		if (sLeft + sRight > w) {
			// Shared in proportion, with the integer remainder going to the right: insets 10 and
			// 30 in w 20 give 5 and 15.
			dLeft = sLeft * w / (sLeft + sRight);
			dRight = w - dLeft;
		}
		int dTop = sTop;
		int dBottom = sBottom;
		if (sTop + sBottom > h) {
			dTop = sTop * h / (sTop + sBottom);
			dBottom = h - dTop;
		}

		// Four cut positions per axis; cell i spans cut i to cut i + 1, in source and destination
		// alike.
		int[] sx = { 0, sLeft, imgW - sRight, imgW };
		int[] sy = { 0, sTop, imgH - sBottom, imgH };
		int[] dx = { x, x + dLeft, x + w - dRight, x + w };
		int[] dy = { y, y + dTop, y + h - dBottom, y + h };

		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					// Cells of zero width or height in source or destination are skipped, as when
					// an inset is 0 or the centre has been squeezed out.
					if (dx[col + 1] > dx[col] && dy[row + 1] > dy[row]
							&& sx[col + 1] > sx[col] && sy[row + 1] > sy[row]) {
						g2.drawImage(img, dx[col], dy[row], dx[col + 1], dy[row + 1],
								sx[col], sy[row], sx[col + 1], sy[row + 1], null);
					}
				}
			}
		} finally {
			g2.dispose();
		}
	}
}
