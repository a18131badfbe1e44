package com.tallarix.common.util;

import com.tallarix.common.oglml.format.ControlFormatter;

import java.awt.Color;

/**
 * Base of the control formatters: the colour conversions and the rules that find the format block
 * ("&lt;...&gt;" at the end of a text). The rules are those of {@link ControlFormatter}.
 */
public abstract class BasicControlFormatter {

	/**
	 * @return hue in degrees [0,360), saturation and lightness in [0,1]
	 */
	public static float[] RGBtoHSL(int r, int g, int b) {
		return ControlFormatter.RGBtoHSL(r, g, b);
	}

	/**
	 * @return {r,g,b}, each in 0..255
	 */
	public static int[] HSLtoRGB(float h, float s, float l) {
		return ControlFormatter.HSLtoRGB(h, s, l);
	}

	/**
	 * @return "#RRGGBB" for an opaque colour, "#AARRGGBB" otherwise
	 */
	public static String colorToString(Color color) {
		return ControlFormatter.colorToString(color);
	}

	/**
	 * @return true when the text ends with a format block
	 */
	public boolean containsFormatting(String text) {
		// This uses the default ControlFormatter, not this instance, so a subclass changes these
		// rules only by overriding the method.
		return ControlFormatter.getDefault().containsFormatting(text);
	}

	/**
	 * @return the text without its format block
	 */
	public String removeFormatInfo(String text) {
		// The block is found by the same default rules as containsFormatting.
		return ControlFormatter.getDefault().removeFormatInfo(text);
	}
}
