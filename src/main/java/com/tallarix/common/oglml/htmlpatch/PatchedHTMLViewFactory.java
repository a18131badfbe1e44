package com.tallarix.common.oglml.htmlpatch;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * View factory of the PatchedHTMLEditorKit, used by HTML labels and images. It makes the standard
 * HTML views, except that images get a view patched in two ways:
 * <ul>
 * <li>A relative "src" (one without ":/") is resolved against the "srcurl" the control
 * formatter's context has when the view is made, when that is a URL, the rule icon URLs follow;
 * the documents of these labels have no base of their own, so such an image would otherwise not
 * load.</li>
 * <li>A width or height given as a percentage (for example "100%") is that share of the width or
 * height inside the borders of the pane that shows the HTML, and the image is scaled to fill the
 * space it is given (its border and spacing attributes are then not drawn). When only one of the
 * two is a percentage and the other is not given, the image keeps its aspect ratio. The sizes are
 * worked out again whenever the text is laid out anew, as it is when the pane changes width.</li>
 * </ul>
 * With no formatter (or a formatter without a context) relative sources are left to the document.
 */
public class PatchedHTMLViewFactory extends HTMLEditorKit.HTMLFactory {

	private final IControlFormatter controlFormatter;

	/**
	 * @param controlFormatter	the formatter whose context resolves relative image sources; may be
	 * 							null
	 */
	public PatchedHTMLViewFactory(IControlFormatter controlFormatter) {
		this.controlFormatter = controlFormatter;
	}

	@Override
	public View create(Element elem) {
		// Elements are matched on their tag; every element other than an image gets the standard
		// view.
		if (elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) {
			return new PatchedImageView(elem);
		}
		return super.create(elem);
	}

	/**
	 * Image view with context-relative sources and percentage sizes.
	 */
	private class PatchedImageView extends ImageView {

		/** The context's "srcurl" when the view is made; a later baseurl tag does not move it. */
		private final Object srcURL;

		PatchedImageView(Element elem) {
			super(elem);
			// Read once, here. With no formatter, or no context, srcURL stays null and relative
			// sources are left to the document base.
			IStyledElementContext context = controlFormatter == null ? null : controlFormatter.getContext();
			srcURL = context == null ? null : context.getAttribute("srcurl");
		}

		@Override
		public URL getImageURL() {
			// Without a src there is no URL, so no image is loaded.
			String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
			if (src == null) {
				return null;
			}
			URL base = ((HTMLDocument) getDocument()).getBase();
			// Only relative sources use the context URL. For example, "img/a.png" against a srcurl
			// ending in "/panels/x.grid" becomes ".../panels/img/a.png". A src containing ":/"
			// keeps the document base.
			if (src.indexOf(":/") < 0 && srcURL instanceof URL) {
				base = (URL) srcURL;
			}
			try {
				// With a null base, only an absolute src forms a URL; a relative one throws and
				// gives null.
				return new URL(base, src);
			} catch (MalformedURLException e) {
				return null;
			}
		}

		@Override
		public float getPreferredSpan(int axis) {
			float widthPercent = percent(HTML.Attribute.WIDTH);
			float heightPercent = percent(HTML.Attribute.HEIGHT);
			Container pane = getContainer();
			// When neither size is a percentage, or the view is not yet in a pane, the standard
			// sizing is used.
			if ((widthPercent < 0 && heightPercent < 0) || pane == null) {
				return super.getPreferredSpan(axis);
			}
			Insets insets = pane.getInsets();
			// Sizes are measured inside the pane's insets. For example, 50% of a 420 pixel wide
			// pane with 10 pixel left and right insets is 200.
			float width = widthPercent * (pane.getWidth() - insets.left - insets.right);
			float height = heightPercent * (pane.getHeight() - insets.top - insets.bottom);
			float percent = (axis == X_AXIS) ? widthPercent : heightPercent;
			if (percent >= 0) {
				// Clamped at 0 for a pane smaller than its insets.
				return Math.max((axis == X_AXIS) ? width : height, 0);
			}

			// This axis is not a percentage; without a size of its own it follows the other axis.
			Image image = getImage();
			HTML.Attribute own = (axis == X_AXIS) ? HTML.Attribute.WIDTH : HTML.Attribute.HEIGHT;
			// An explicit size on this axis keeps the standard span, and so does an image whose
			// size is not yet known (getWidth or getHeight gives -1).
			if (getElement().getAttributes().isDefined(own) || image == null
					|| image.getWidth(null) <= 0 || image.getHeight(null) <= 0) {
				return super.getPreferredSpan(axis);
			}
			if (axis == X_AXIS) {
				// The aspect ratio is kept: a 200 by 100 image given 50 pixels of height gets 100
				// pixels of width.
				return Math.max(height, 0) * image.getWidth(null) / image.getHeight(null);
			}
			return Math.max(width, 0) * image.getHeight(null) / image.getWidth(null);
		}

		@Override
		public void paint(Graphics g, Shape a) {
			Image image = getImage();
			Container pane = getContainer();
			// A percentage-sized image is stretched to fill its whole allocation, so ImageView's
			// border and spacing are not painted.
			if ((percent(HTML.Attribute.WIDTH) < 0 && percent(HTML.Attribute.HEIGHT) < 0) || image == null
					|| pane == null) {
				super.paint(g, a);
				return;
			}
			Rectangle r = a.getBounds();
			// The pane is the image observer, so it repaints as the image finishes loading.
			g.drawImage(image, r.x, r.y, r.width, r.height, pane);
		}

		/**
		 * The attribute as a fraction when it is a percentage ("50%" gives 0.5), otherwise -1.
		 */
		private float percent(HTML.Attribute name) {
			AttributeSet attributes = getElement().getAttributes();
			if (!attributes.isDefined(name)) {
				return -1;
			}
			// String.valueOf reads attribute values that are not strings by their text.
			String value = String.valueOf(attributes.getAttribute(name)).trim();
			if (!value.endsWith("%")) {
				return -1;
			}
			try {
				// "12.5%" gives 0.125, and negative percentages are clamped to 0. "abc%" and "50",
				// which has no sign, both give -1.
				return Math.max(Float.parseFloat(value.substring(0, value.length() - 1)) / 100, 0);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
}
