package com.tallarix.common.connection.util;

import java.awt.Insets;
import java.util.Arrays;

/**
 * Parsers for the numbers, byte lists and insets written as text in layouts and scripts.
 */
public final class StringParseUtils {

	private StringParseUtils() {
	}

	/**
	 * Parses a decimal integer; surrounding white space is ignored.
	 *
	 * @throws NumberFormatException if the text is null or not an integer
	 */
	public static int parseInt(String text) {
		// A null stays null, so Integer.parseInt throws NumberFormatException rather than
		// NullPointerException.
		return Integer.parseInt(text == null ? null : text.trim());
	}

	/**
	 * Like {@link #parseInt(String)}, but gives 0 for text that is null or not an integer.
	 */
	public static int parseIntSafe(String text) {
		try {
			return parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Parses bytes written in hex and separated by commas and/or white space, e.g. "01 02 ff" or
	 * "0D,0A".
	 *
	 * @return the bytes, or null when an entry is not a hex value from 00 to FF
	 */
	public static byte[] parseBytes(String text) {
		// The text must not be null here.
		String trimmed = text.trim();
		if (trimmed.isEmpty())
			return new byte[0];

		// Runs of commas and white space count as one separator; a leading comma still gives an
		// empty first part, which is skipped.
		String[] parts = trimmed.split("[,\\s]+");
		byte[] bytes = new byte[parts.length];
		int count = 0;
		for (String part : parts) {
			if (part.isEmpty())
				continue;
			try {
				int value = Integer.parseInt(part, 16);
				// Radix 16 parsing accepts a sign, so "-1" is rejected here while "+ff" gives 255.
				if (value < 0 || value > 0xFF)
					return null;
				bytes[count++] = (byte) value;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Shortened when parts were skipped, e.g. ",01,02" gives 3 parts and 2 bytes.
		return count == bytes.length ? bytes : Arrays.copyOf(bytes, count);
	}

	/**
	 * Parses four comma separated integers in the order of {@link Insets}: top, left, bottom, right.
	 *
	 * @return the insets, or null when the text is not four integers
	 */
	public static Insets parseInsets(String text) {
		if (text == null)
			return null;
		// split drops empty trailing parts, so "1,2,3," has three parts and gives null.
		String[] parts = text.split(",");
		if (parts.length != 4)
			return null;
		try {
			return new Insets(parseInt(parts[0]), parseInt(parts[1]), parseInt(parts[2]), parseInt(parts[3]));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
