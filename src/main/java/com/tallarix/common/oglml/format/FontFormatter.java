/*
 * Switches a component between look-and-feel font families named by a "font:" command, while
 * keeping any point size set earlier by FontSizeFormatter. The two formatters share state through
 * client properties on the component: "SpecifiedFontSize" holds the requested size, and
 * FontSizeFormatter's ".DefaultFont" key holds the base font that size steps scale from.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.UIManager;

public class FontFormatter implements ISubFormatter, IAttributeDescriptorProvider {

    private IAttributeDescriptor desc;
    
    public FontFormatter() {

    }
    
    public String[] getPrefixes() {
        return new String[] {"font:"};
    }

    
    public void formatControl(ControlFormatter ownerFormatter, String prefix,
        String command, Component component) {
        if (command == null || component == null)
            return;
        
        // For a spinner, the font goes to its editor, and further to the editor's text field when
        // the editor is a DefaultEditor.
        if (component instanceof JSpinner) {
            component = ((JSpinner)component).getEditor();
            if (component instanceof JSpinner.DefaultEditor) {
                component = ((JSpinner.DefaultEditor)component).getTextField();
            }
        }
            
        // Strips the prefix and lowercases the rest, so "font:Bold" selects "bold". The command is
        // taken to begin with the prefix.
        command = command.substring(prefix.length()).toLowerCase();
        Font newFont = null;
        
        if ("mono".equals(command)) {
            newFont = UIManager.getFont("Fonts.mono");
        } else if ("default".equals(command)) {
            newFont = UIManager.getFont("Fonts.default");
        } else if ("bold".equals(command)) {
            newFont = UIManager.getFont("Fonts.bold");
        }
        // Values other than mono, default or bold, or a missing UIManager entry, leave the font
        // unchanged.
        if (newFont != null) {
            if (component instanceof JComponent) {
                Object fontSize = ((JComponent)component).getClientProperty(
                    "SpecifiedFontSize");
                // If a size was set earlier, the new family becomes the base that
                // FontSizeFormatter scales from and is shown at that size; for example, after an
                // 18pt size, "font:mono" stays at 18pt.
                if (fontSize instanceof Number) {
                    ((JComponent)component).putClientProperty(
                        FontSizeFormatter.class.getName() + ".DefaultFont",
                        newFont);
                    newFont = newFont.deriveFont(
                        ((Number)fontSize).floatValue());
                }
            }
            component.setFont(UIUtils.convertToStandardFont(newFont));
            
        }
    }

    
    public IAttributeDescriptor getDescriptor(String attributeName) {
        // Built once per instance on the first request and returned whatever name is asked.
        if (desc == null) {
            desc = new ListAttributeDescriptor("font:", "Font", null,
                "com.tallarix.misc.options",
                new String[] {"Mono", "Default", "Bold"},
                true, true, "Font/Text Style");
        }
        return desc;
    }

    
    public String[] getAttributeIDs() {
        return getPrefixes();
    }

}
