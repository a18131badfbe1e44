/*
 * Gives six image-slot prefixes an icon lookup that yields null for every command. Each prefix is
 * also described as a boolean attribute for editors, with the icon slots grouped under "Icons" and
 * the background, mask and overlay images under "Background".
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.BooleanAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Removes images currently applied to a control
 * 
 */
public class IconRemoveSubFormatter extends AbstractIconSubFormatter
    implements IAttributeDescriptorProvider {
    
    public IconRemoveSubFormatter() {
        
    }
    
    public String[] getPrefixes() {
        return new String[] {
            "i:", "hi:", "di:", "bgremove:", "mask:", "overlay:"
                             };
    }
    
    /**
     * Static, so one descriptor table is shared by all instances and filled on the first
     * getDescriptor call.
     */
    private static Map<String, IAttributeDescriptor> descriptors = null;
    protected void generateDescriptors() {
        if (descriptors != null)
            return;
        descriptors = new HashMap<String, IAttributeDescriptor>();
        descriptors.put("i:", new BooleanAttributeDescriptor("i:",
            "Icon Remove", null, "Icons", "none"));
        descriptors.put("hi:", new BooleanAttributeDescriptor("hi:",
            "Hover Icon Remove", null, "Icons", "none"));
        descriptors.put("di:", new BooleanAttributeDescriptor("di:",
            "Drag Icon Remove", null, "Icons", "none"));
        descriptors.put("bgremove:", 
            new BooleanAttributeDescriptor("bgremove:",
            "Remove Background Image", null, "Background", "none"));
        descriptors.put("mask:",
            new BooleanAttributeDescriptor("mask:",
            "Remove Mask Image", null, "Background", "none"));
        descriptors.put("overlay:",
            new BooleanAttributeDescriptor("overlay:",
            "Remove Focus/Active Overlay", null, "Background", "none"));
    }
    
    public IAttributeDescriptor getDescriptor(String attributeName) {
        generateDescriptors();
        // Names outside the six prefixes return null.
        return descriptors.get(attributeName);
    }
    
    /**
     * The IDs are the prefixes themselves, so each ID has a descriptor in the table.
     */
    public String[] getAttributeIDs() {
        return getPrefixes();
    }
    
    /**
     * Ignores every argument and returns null.
     */
    protected Icon getIcon(ControlFormatter ownerFormatter, 
        ICacheableInfoFactory httpCache,
        String cmd) throws IllegalArgumentException {
        return null;
    }

}
