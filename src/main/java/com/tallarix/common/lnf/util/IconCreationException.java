package com.tallarix.common.lnf.util;

/**
 * Thrown by {@link IconFactory} when an icon cannot be built from the data it is given, either
 * because no image reader handles the type or because the data cannot be read.
 */
public class IconCreationException extends Exception {
	/**
	 * Fixed so the serialized form of the exception stays stable across rebuilds.
	 */
	private static final long serialVersionUID = 6143825570138914627L;

	public IconCreationException(String message) {
		super(message);
	}

	public IconCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
