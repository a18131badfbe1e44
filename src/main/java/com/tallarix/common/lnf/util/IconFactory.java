package com.tallarix.common.lnf.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;

/**
 * Builds icons from image data, choosing the decoder by the file extension of the source. Every
 * format with an Image I/O reader is accepted (PNG, JPEG, GIF, BMP, WBMP, TIFF in the JDK, plus
 * any reader plugged in on the classpath). The icons made are {@link ImageIconWithProperties}, so
 * callers can attach data to them and swap their image.
 */
public class IconFactory {
	private static final IconFactory defaultFactory = new IconFactory();

	/**
	 * @return the shared factory
	 */
	public static IconFactory getDefault() {
		return defaultFactory;
	}

	/**
	 * Decodes the first image of the stream. The stream is read but not closed.
	 * 
	 * @param extension the file extension of the source, without the dot (any case)
	 * @param in the image data
	 * @return the icon
	 * @throws IconCreationException when no reader handles the extension, or the data cannot be
	 *         decoded
	 */
	public Icon createIcon(String extension, InputStream in) throws IconCreationException {
		// Locale.ROOT keeps the lowercasing independent of the default locale, where "I" may not
		// become "i".
		Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(extension.toLowerCase(Locale.ROOT));
		if (!readers.hasNext()) {
			throw new IconCreationException("No image reader for \"" + extension + "\" files");
		}
		// Only the first reader is tried; others registered for the suffix are ignored.
		ImageReader reader = readers.next();
		try (ImageInputStream imageIn = ImageIO.createImageInputStream(in)) {
			// ImageIO.createImageInputStream returns null when no provider can wrap the stream.
			if (imageIn == null) {
				throw new IconCreationException("Cannot read the \"" + extension + "\" image data");
			}
			// Forward-only reading with metadata ignored, as only image 0 is read.
			reader.setInput(imageIn, true, true);
			BufferedImage image = reader.read(0);
			return new ImageIconWithProperties(image);
		} catch (IOException e) {
			throw new IconCreationException("Cannot decode the \"" + extension + "\" image: " + e.getMessage(), e);
		} finally {
			// In finally, so the reader is released on every outcome, including the null stream
			// and decode failures.
			reader.dispose();
		}
	}
}
