package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Color;
import java.awt.Component;

/**
 * Methods used to configure a swing component based on text-based styling
 * markup that specifies how the component should be rendered.  For example,
 * a control may have it's background color set by adding the text
 * "bg: red" to the text value.  This allows you to conditionally adjust a
 * control's colors depending on the existence of this text.  In other words,
 * you could make a button be pink if it's state is invalid and red if it is
 * actually in error.  This is easier than maintaining a separate style sheet
 * with classes defined to do the same formatting.
 *
 * The general formatting rules are a semi-colon delimited list of attribute
 * values.  Each attribute begins with a short identifier that describes the
 * attribute being set, followed by a colon and the value.  Here are the
 * attribute names available:
 *
 * <ul>
 * <li>
 * fg: Sets the foreground color
 * </li>
 * <li>
 * bg: Sets the background color
 * </li>
 * <li>
 * border: Sets the border
 * </li>
 * <li>
 * i: Icon
 * </li>
 * <li>
 * connectionInfo: Receives information about the connection used to render the
 * icon.  Icons themselves can have attributes stored in them (such as width and
 * height).
 * </li>
 * <li>
 * alt: Sets the alternate text
 * </li>
 * <li>
 * Most attributes can also optionally control states by putting [STATE] before
 * the color to control.  For example, hibg: red would set the background color
 * to red when the mouse control hovers over the control.  Supported states are:
 * </li>
 * <li>
 * hi: Mouse over state
 * </li>
 * <li>
 * focus: The control has the keyboard focus
 * </li>
 * <li>
 * di: Used when the control is selected or highlighted for a drag and drop
 * operation
 * </li>
 * </ul>
 *
 *
 * 
 */
public interface IControlFormatter {
    /** 
     * Retrieves the context with which the formatter is associated
     * 
     * @return an IStyledElementContext object
     */
    public IStyledElementContext getContext();
    
    /** 
     * Returns the cache used for HTTP connections
     */
    public ICacheableInfoFactory getCache();
    
    /**
     * Updates the look and feel of a control based on the specified formatting
     * string.
     * 
     * @param format the formatting string to apply (or an empty string to clear
     * any previously set formatting)
     * @param control the control to apply the formatting to
     */
    public void formatControl(String format, Component control);
    
    /**
     * Updates the look and feel of a control based on the specified formatting
     * string.
     * 
     * @param format the formatting string to apply (or an empty string to clear
     * any previously set formatting)
     * @param control the control to apply the formatting to
     * @param hasFocus true if the <code>focus:</code> mode should be on; false
     * for default or currently enabled modes. If null, this parameter will be
     * inferred from the control.
     */
    public void formatControl(String format, Component control, Boolean hasFocus);
    
    /**
     * Removes all tags (generally of the form [mode]attr: value) from a
     * formatted string, returning just the inner text for display to the user.
     * 
     * @param text the formatted text to remove the tags from
     * @return the inner text of the formatted string with all the tags removed
     */
    public String removeAllTags(String text);

    /**
     * Removes any formatting values and returns just the text value
     * 
     * @param text the string to process
     * @return the string with all formatting values removed
     */
    public String removeFormatInfo(String text);

    /**
     * Returns just the formatting values without any text information
     * 
     * @param text the string to process
     * @return only the embedded formatting values found, excluding the text
     */
    public String getFormatInfo(String text);
    
    /**
     * Identifies if the specified formatting string contains any formatting
     * commands or is just a string
     *
     * @param text the string to check
     * @return true if there is formatting included; false if the text is just
     * text without any formatting information.
     */
    public boolean containsFormatting(String text);

    /**
     * Returns an array of all format/attribute commands in the input string.
     * For example, if "fg: red; bg: blue" is input, then fg: and bg: would be
     * added to the array.
     * 
     * @param text the formatted string to retrieve formatting commands from
     * @return an array of attributes found in the string; this array can be
     * empty if no commands could be found
     */
    public String[] getFormatCommands(String text);

    /**
     * Returns appropriate object for the specified color string
     *
     * @param fg the color string to parse
     * @return a color object that contains the specified color or
     * null if the specified string is not a valid color
     */
    public Color parseColor(String fg);
}
