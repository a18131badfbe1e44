/*
 * Describes one attribute for editing: its id, display name, description, a style class string
 * naming the kind of value, and an optional shared property key. The constants are style class
 * values plus related suffixes and markers.
 */
package com.tallarix.common.oglml;

import java.awt.Color;
import java.net.URI;

public interface IAttributeDescriptor {
/**
 * Class-based values hold fully qualified names such as java.lang.Boolean, so they match
 * Class.getName() of the value type.
 */
public final static String CLASS_BOOLEAN = Boolean.class.getName();
public final static String CLASS_STRING = String.class.getName();
public final static String CLASS_INT = Integer.class.getName();
public final static String CLASS_URI = URI.class.getName();
public final static String CLASS_COLOR = Color.class.getName();

/**
 * This one is a bare word and equals IOGLMLAttribute.ATTRIB_STYLE.
 */
public final static String CLASS_STYLE = "style";

public final static String CLASS_DIRECTION = "com.tallarix.misc.direction";
public final static String CLASS_PERCENT = "com.tallarix.misc.percent";

public final static String SUF_DIRECTION_NESW = "nesw";
public final static String SUF_HORIZONTAL = "ew";
public final static String SUF_DIRECTION_ALL = "all";
public final static String SUF_DIRECTION_CORNER = "corner";

public final static String CLASS_OPTIONS_LIST = "com.tallarix.misc.options";
public final static String SEPARATOR = ":";
public final static String BOOLEAN_TOGGLE = "toggle";

public final static String CLASS_MULTILINE = "com.tallarix.misc.multiline";

public String getAttributeID();
public String getName();
public String getDescription();
public String getStyleClass();

/**
 * return the <b>Shared Property</b> string that is used to shared 
 * the value of this Attribute with all othe Components that reference
 * the same <em>Shared Property</em>.
 * */
public String getSharedProperty();
}
