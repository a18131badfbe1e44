package com.tallarix.common.oglml.utils;

/**
 * Thrown by an IUnloadable when it cannot unload or reload itself.
 */
public class UnloadableException extends Exception {
	private static final long serialVersionUID = -6190834401237731085L;

	public UnloadableException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is reported with this one.
	 */
	public UnloadableException(String message, Throwable cause) {
		super(message, cause);
	}
}
