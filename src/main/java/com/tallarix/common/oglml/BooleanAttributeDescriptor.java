package com.tallarix.common.oglml;

/**
 * Descriptor of an on/off attribute. Its style class is CLASS_BOOLEAN followed, after SEPARATOR, by the
 * attribute value that the "on" state stands for (for example "none" for the attributes that remove an
 * icon), so that an editor knows what to write when the attribute is switched on.
 */
public class BooleanAttributeDescriptor extends SimpleAttributeDescriptor {

/**
 * @param sharedProperty the shared property group, as for SimpleAttributeDescriptor
 * @param onValue the attribute value written for the "on" state
 */
public BooleanAttributeDescriptor(String attributeID, String name, 
		String description, String sharedProperty, String onValue) {
	// onValue is appended as given, so "none" yields CLASS_BOOLEAN, SEPARATOR and then "none"; a
	// null onValue turns into the text "null".
	super(attributeID, name, description, CLASS_BOOLEAN + SEPARATOR + onValue, sharedProperty);
	}
}
