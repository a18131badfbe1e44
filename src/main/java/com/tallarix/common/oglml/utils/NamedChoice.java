package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.util.StringNumberComparator;

import java.io.Serializable;

/**
 * Object for parameter type
 * @category Object
 */
public class NamedChoice implements Comparable<NamedChoice>, Serializable {
	private static final long serialVersionUID = 2258503603504981160L;

	private String name;
	private int value;
	private String valueStr;
	private boolean showValue = false;

	/**
	 * A choice can carry both a number and a string value; getValueString prefers the string value
	 * when it is set.
	 */
	public NamedChoice(int value, String strValue, String name, boolean showValue) {
        this.valueStr = strValue;
        this.value = value;
        this.name = name;
        this.showValue = showValue;
	}

    public NamedChoice(int value, String name, boolean showValue) {
        this.value = value;
        this.name = name;
        this.showValue = showValue;
    }

    public NamedChoice(int value, String name) {
        this(value, name, false);
    }

    /**
     * The int value stays 0 here.
     */
    public NamedChoice(String value, String name) {
        this.valueStr = value;
        this.name = name;
        this.showValue = false;
    }

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public boolean equals(int pvalue) {
		if (this.value == pvalue) {
            return true;
        }

		return false;
	}

	/**
	 * Throws NullPointerException when the name is null.
	 */
	public boolean equals(String pname) {
		return this.name.equals(pname);
	}

	@Override
	public String toString() {
		if (showValue) {
            // Formatting markup is stripped from the name before display; with showValue set, the
            // number is added, as in "Name (5)".
            return ControlFormatter.getDefault().removeFormatInfo(this.name) + " (" + getValue() + ")";
        }

		return ControlFormatter.getDefault().removeFormatInfo(this.name);
	}

    public String getValueString() {
        return valueStr != null ? valueStr : Integer.toString(value);
    }

    /**
     * Returns the hash of the value string for the object
     * @return int The hash of the value string
     */
    @Override
    public int hashCode() { return getValueString().hashCode(); }

    @Override
    public boolean equals(Object obj) {
        // Equality compares value strings only, so two choices with different names but the same
        // value count as equal.
        if (obj instanceof NamedChoice) {
        	return ((NamedChoice)obj).getValueString().equals(this.getValueString());
        }
        else {
            return false;
        }
    }

    /**
     * Sort first based on name then based on value
     * @param o NamedChoice object to compare to
     * @return the comparison result, -1 if {@code o} is null
     * @see StringNumberComparator
     */
	@Override
	public int compareTo(NamedChoice o) {
		if (o == null)
			return -1;
		
		// The name comparison ignores case, and value strings only break ties between equal names.
		int result = getName().compareToIgnoreCase(o.getName());
		if (result != 0)
			return result;
		return StringNumberComparator.getDefault().compare(this.getValueString(), o.getValueString());
	}
	
}
