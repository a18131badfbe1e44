/*
 * Sets a component's font size from a "size:" command, either as a named step relative to a base
 * font or as a literal point value. The base font is cached on the component the first time, so
 * repeated commands scale from the original font rather than from the last result. The chosen size
 * is recorded so that FontFormatter can keep it when it changes the font family.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.UIManager;

public class FontSizeFormatter implements ISubFormatter, IAttributeDescriptorProvider {

    private IAttributeDescriptor desc;
    
    public FontSizeFormatter() {

    }
    
    public String[] getPrefixes() {
        return new String[] {"size:"};
    }

    
    public void formatControl(ControlFormatter ownerFormatter, String prefix,
        String command, Component component) {
        // Commands not starting with the prefix are ignored.
        if (component == null || command == null ||
            !command.startsWith(prefix))
            return;
        
        if (component instanceof JSpinner) {
            component = ((JSpinner)component).getEditor();
            if (component instanceof JSpinner.DefaultEditor) {
                component = ((JSpinner.DefaultEditor)component).getTextField();
            }
        }

        String cmd = command.substring(prefix.length());
        cmd = cmd.toLowerCase();
        
        double newFontSize = 0;
        Font font = null;
        if (component instanceof JComponent) {
            String propertyName = 
                getClass().getName() + ".DefaultFont";
            Object obj = ((JComponent)component).getClientProperty(propertyName);
            // The first call caches the current font as the base. With a 12pt base, "size:big"
            // gives 18pt, and a later "size:big" still gives 18pt, not 27pt. Non-JComponents have
            // no cache and scale from their current font.
            if (!(obj instanceof Font)) {
                font = component.getFont();
                ((JComponent)component).putClientProperty(propertyName, font);
            } else {
                font = (Font)obj;
            }
        } else {
            font = component.getFont();
        }
        // A null font falls back to the look-and-feel label font, so the multipliers below always
        // have a size to work from.
        if (font == null)
            font = UIManager.getFont("Label.font");
        
        if ("biggest".equals(cmd)) {
            newFontSize = font.getSize2D() * 4;
        } else if ("bigger".equals(cmd)) {
            newFontSize = font.getSize2D() * 2;
        } else if ("big".equals(cmd)) {
            newFontSize = font.getSize2D() * 1.5;
        } else if ("small".equals(cmd)) {
            newFontSize = font.getSize2D() * .8;
        } else if ("smaller".equals(cmd)) {
            newFontSize = font.getSize2D() * .6;
        } else if ("smallest".equals(cmd)) {
            newFontSize = font.getSize2D() * .5;
        } else if ("normal".equals(cmd)) {
            newFontSize = font.getSize2D();
        } else {
            // Any other word is parsed as a number, so "size:24" gives 24pt. Unparsable text
            // leaves the size at 0.
            try {
                newFontSize = Float.parseFloat(cmd);
            } catch (NumberFormatException e) {
                
            }
        }
        // Zero or negative sizes, including failed parses, change nothing.
        if (newFontSize > 0) {
            // Stored as a Float so FontFormatter can reapply this size after switching family.
            if (component instanceof JComponent) {
                ((JComponent)component).putClientProperty(
                    "SpecifiedFontSize", (float)newFontSize);
            }
            component.setFont(font.deriveFont((float)newFontSize));
            
        }
    }


    public IAttributeDescriptor getDescriptor(String attributeName) {
        if (desc == null) {
            // Built lazily once per instance, and the same descriptor is returned for any
            // attribute name.
            desc = new ListAttributeDescriptor(
                "size:", "Font Size", 
                "Select pre-defined size constant or manually specify font size (e.g." +
                " 24)",
                "com.tallarix.misc.options",
                new String[] {"Normal", "Small", "Smaller", "Smallest", "Big",
                "Bigger", "Biggest"}, false, false, "Font/Text Style");
        }
        return desc;
    }

    
    public String[] getAttributeIDs() {
        return getPrefixes();
    }

}
