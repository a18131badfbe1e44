package com.tallarix.common.oglml.elementfactories;

import java.lang.reflect.Array;

/**
 * An abstract class that simply installs the appropriate methods and the supplied
 * return class so that individual element factories can be written to generate
 * the correct component type.
 * 
 * @param <E> The type of return required from the factory.
 */
public abstract class AbstractGenericElementFactory<E> implements IStyledElementFactory<E> {
	/**
	 * The class object is kept because the generic type E is erased at runtime and cannot
	 * otherwise create a typed array.
	 */
	private Class<E> returnType;

	/**
	 * Create an element factory that is capable of generating
	 * components of a specific type.
	 * 
	 * @param aType The returnType for the factory.
	 */
	protected AbstractGenericElementFactory(Class<E> aType) {
		returnType = aType;
	}

	/**
	 * Create an array of the correct generic type to act as a return value.
	 * 
	 * @param size The length of the return array.
	 * @return an array of the return type.
	 */
	protected E[] createReturnArray(int size) {
		// Array.newInstance builds an array whose runtime component type is returnType, so the
		// unchecked cast holds and callers can store E values without an ArrayStoreException.
		return (E[]) Array.newInstance(returnType, size);
	}

}
