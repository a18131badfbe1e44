package com.tallarix.common.lnf.util;

import java.io.Serializable;

/**
 * Carries a value of any type through a transfer (drag and drop, clipboard) that asks for a
 * {@link Serializable} object. Within one JVM the wrapper is handed over by reference, so the value
 * itself need not be serializable; to cross into another process it must be.
 */
public class SerializableWrapper implements Serializable {
	private static final long serialVersionUID = 3598720513391418612L;

	/** The value being carried. */
	public final Object wrapped;

	/**
	 * The value is held by reference and never copied; serializing the wrapper fails when the
	 * value itself is not serializable.
	 */
	public SerializableWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}
}
