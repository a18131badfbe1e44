package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.IAttributeDescriptorProvider;

import javax.swing.JComponent;

/**
 * This interface can be implemented by attribute descriptor subclasses in order
 * to specify a custom editor to be used when building a string with this
 * descriptor.  For example, it can be used to specify that a color editor be
 * used when editing the text value of a "color:" formatting attribute or that
 * a font chooser should be used for a "font:" formatting attribute.
 * 
 */
public interface ICustomEditorFormatDescriptor extends IAttributeDescriptorProvider {
    /**
     * Returns a custom editor to be used to specify the value of this attribute
     * 
     * @param value the text delimited value that is currently being edited
     * @return the custom editor
     */
    public JComponent getCustomEditor(String value);
    
    /**
     * Used to retrieve the actual value entered by the user.  It can manipulate
     * the actual text before it is placed into the main editor.
     * 
     * @param editor the editor that contains the information the user entered
     * @return the new attribute value to use
     */
    public String getValueFromEditor(JComponent editor);
    
    /**
     * Used to prepare the editor before it is displayed to the user; allows
     * you to set any visuals it might need to display the text.
     * 
     * @param editor the editor to be displayed
     * @param value the starting value to use
     * @return the starting value to actually use
     */
    public String putValueInEditor(JComponent editor, String value);
}
