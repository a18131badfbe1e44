package com.tallarix.common.oglml.format;

import java.awt.Component;

/**
 * This interface can be used to extend the list of available formats beyond the
 * default list that is supplied by this framework.
 * 
 */
public interface ISubFormatter {
    /**
     * Returns the list of prefixes accepted by this formatter.  It is common
     * for a formatter to only have one item in this list.  For example, a color
     * formatter might return a list with just "color" in it and an icon
     * formatter might just be the string "icon".
     * 
     * @return the list of prefixes - the array should be treated as read-only
     * and will not be modified by the framework
     */
    public String[] getPrefixes();
    
    /**
     * Applies formatting to the specified control based on the specified
     * formatting prefix and command.
     * 
     * @param ownerFormatter the formatter object that is calling back to this
     * method
     * @param prefix the matched portion of a formatting string supplied by
     * any of the prefixes this sub-formatter supports
     * @param command the full formatting command (e.g. "color: blue")
     * @param component the control to apply the formatting to
     */
    public void formatControl(ControlFormatter ownerFormatter, String prefix,
        String command, Component component);
}
