package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.IControlFormatter;

/**
 * The ImagePane class extends the HTML Snippet, formatting it so that it
 * renders as an image.
 * 
 */
public class ImagePane extends HTMLSnippetPane {
	private static final long serialVersionUID = 6459476525403576071L;
	private String imageURL;
	private String imageWidthStr;
	private String imageHeightStr;

	/**
	 * Construct a new instance.
	 * 
	 * @param formatter
	 *            IControlFormatter
	 */
	public ImagePane(IControlFormatter formatter) {
		super(formatter);
	}

	/**
	 * Set the image size with string form (can be for example, "100%" to take up
	 * 100% of the space available)
	 * 
	 * @param widthStr
	 *            String containing width
	 * @param heightStr
	 *            String containing height
	 */
	public void setImageSize(String widthStr, String heightStr) {
		// Both dimensions are set before one rebuild, instead of rebuilding the HTML twice.
		imageWidthStr = widthStr;
		imageHeightStr = heightStr;

		// Set the HTML text
		setSrc(imageURL);
	}

	/**
	 * Set image width
	 * 
	 * @param widthStr
	 *            image width as String
	 */
	public void setImageWidth(String widthStr) {
		imageWidthStr = widthStr;

		setSrc(imageURL);
	}

	/**
	 * Set image height
	 * 
	 * @param heightStr
	 *            String containing height
	 */
	public void setImageHeight(String heightStr) {
		imageHeightStr = heightStr;

		// Set the HTML text
		setSrc(imageURL);
	}

	public String getWidthStr() {
		return imageWidthStr;
	}

	public String getHeightStr() {
		return imageHeightStr;
	}

	/**
	 * Set the URL
	 * 
	 * @param url
	 *            String containing URL
	 */
	public void setSrc(String url) {
		// A null URL leaves the current image unchanged. The size setters depend on this before
		// any source has been set.
		if (url == null) {
			return;
		}

		this.imageURL = url;

		StringBuffer imageText = new StringBuffer(new StringBuilder()
				.append("<center><img src=\"").append(imageURL).append("\"")
				.toString());

		// Width and height are emitted only when non-empty, so the image otherwise renders at its
		// natural size. The strings are inserted as-is, for example "100%".
		if ((imageWidthStr != null) && (imageWidthStr.length() > 0)) {
			imageText.append(new StringBuilder()
					.append(" width=\"").append(imageWidthStr).append("\"")
					.toString());
		}

		if ((imageHeightStr != null) && (imageHeightStr.length() > 0)) {
			imageText.append(new StringBuilder()
					.append(" height=\"").append(imageHeightStr).append("\"")
					.toString());
		}

		// Close the img tag
		imageText.append("/></center>");

		// Set the text as HTML
		setText(imageText.toString());

		// The new HTML can change the preferred size, so layout is redone straight away.
		doLayout();
	}

	/**
	 * get URL
	 * 
	 * @return String containing URL
	 */
	public String getSrc() {
		return imageURL;
	}
}
