package com.tallarix.common.lnf.util;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * An {@link ImageIcon} that carries client properties, in the manner of
 * {@link javax.swing.JComponent#putClientProperty(Object, Object)}, so that whoever caches the
 * icon can keep data about it (such as where it was loaded from) on the icon itself.
 */
public class ImageIconWithProperties extends ImageIcon {
	private static final long serialVersionUID = -2489047715926359385L;

	/**
	 * Guarded by the icon's monitor through the synchronized accessors.
	 */
	private final Map<Object, Object> clientProperties = new HashMap<Object, Object>();

	/**
	 * Creates the icon from the bytes of an image file in a format the AWT toolkit decodes
	 * (GIF, JPEG or PNG); animated GIFs stay animated.
	 */
	public ImageIconWithProperties(byte[] imageData) {
		super(imageData);
	}

	/**
	 * Creates the icon from an image already decoded.
	 */
	public ImageIconWithProperties(Image image) {
		super(image);
	}

	/**
	 * @return the value stored under the key, or null when there is none
	 */
	public synchronized Object getClientProperty(Object key) {
		return clientProperties.get(key);
	}

	/**
	 * Stores a value under the key; a null value removes the key.
	 */
	public synchronized void putClientProperty(Object key, Object value) {
		// No null values are stored, so get returns null alike for a key never set and one
		// removed.
		if (value == null) {
			clientProperties.remove(key);
		} else {
			clientProperties.put(key, value);
		}
	}
}
