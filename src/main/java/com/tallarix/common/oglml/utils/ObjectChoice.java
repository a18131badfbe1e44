package com.tallarix.common.oglml.utils;

/**
 * Class to hold a named object
 * @category Object
 * @param <E> The stored Type
 */
public class ObjectChoice<E> {
	private String name;
    private Integer intValue;
	private E object;

    /**
     * Getter for {@code name}
     * @return The name
     */
	public String getName() {
		return name;
	}

    /**
     * Setter for {@code name}
     */
	public void setName(String name) {
		this.name = name;
	}

    /**
     * Getter for {@code object}
     * @return The object
     */
	public E getObject() {
		return object;
	}

    /**
     * Setter for {@code object}
     */
	public void setObject(E object) {
		this.object = object;
	}

    /**
     * Constructor with name and object
     */
    public ObjectChoice(String name, E object) {
        // No int value is set, so getIntValue returns null.
        this(name, null, object);
    }

    /**
     * Constructor with name, int value, and object
     */
    public ObjectChoice(String name, Integer i, E object) {
        this.intValue = i;
        this.name = name;
        this.object = object;
    }

    /**
     * Default constructor
     */
    public ObjectChoice() { }

    /**
     * Getter for {@code intValue}
     * @return Integer value
     */
    public Integer getIntValue() {
        return intValue;
    }

    /**
     * Setter for {@code int value}
     * @param i value to set for int value
     */
    public void setIntValue(Integer i) {
        this.intValue = i;
    }

	@Override
	public String toString() {
		// Returns null when no name has been set.
		return name;
	}
}
