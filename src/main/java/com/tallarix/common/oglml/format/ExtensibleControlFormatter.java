package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to extend the list of available formats beyond the default
 * list that is supplied by this framework.
 * 
 */
public class ExtensibleControlFormatter extends ControlFormatter {
    
    public ExtensibleControlFormatter(IStyledElementContext context,
        Map<String, Color> definedColors,
        Map<String, Color> definedPaletteColors, Map<String, String> definedStyles) {
        super(context, definedColors, definedPaletteColors, definedStyles);
    }

    /**
     * Keyed by prefix, so each prefix maps to at most one sub-formatter. A later registration for
     * the same prefix replaces the earlier one.
     */
    private Map<String, ISubFormatter> fmts = new HashMap<String, ISubFormatter>();
            
    
    
    /**
     * Null formatters, formatters with no prefix array, and null prefixes are ignored.
     * Re-registering a formatter just overwrites its own entries.
     */
    public void registerSubFormatter(ISubFormatter fmt) {
        if (fmt == null || fmt.getPrefixes() == null)
            return;
        for(String prefix : fmt.getPrefixes()) {
            if (prefix == null)
                continue;
            fmts.put(prefix, fmt);
        }
    }
    
    public void removeSubFormatter(ISubFormatter fmt) {
        if (fmt == null || fmt.getPrefixes() == null)
            return;
        for(String prefix : fmt.getPrefixes()) {
            if (prefix == null)
                continue;
            // The prefix may have been taken over by a later registration. Removing it blindly
            // would unregister that other formatter.
            ISubFormatter removed = fmts.get(prefix);
            // Only drop the entry if it is still mapped to this formatter
            if (removed == null || removed != fmt)
                continue;
            fmts.remove(prefix);
        }
    }
    
    @Override
    protected ISubFormatter getSubFormatter(String prefix) {
        // Only a null prefix falls back to the parent lookup. Any other prefix resolves solely
        // from this map, so it returns null when nothing is registered here.
        if (prefix == null)
            return super.getSubFormatter(null);
        return fmts.get(prefix);
    }
    
    /**
     * This is a live view of the map's values. It reflects later register and remove calls, and
     * removing from it removes the mapping.
     */
    public Collection<ISubFormatter> getAllSubFormatters() {
        return fmts.values();
    }
    
    
    /**
     * Registered prefixes are added after the parent's entries, so they replace any parent entry
     * with the same key.
     */
    @Override
    public Map<String, IAttributeDescriptorProvider> getKnownFormatters() {
        Map<String, IAttributeDescriptorProvider> map = super.getKnownFormatters();
        
        Collection<Map.Entry<String, ISubFormatter>> formatters = fmts.entrySet();
        if (formatters != null) {
            for (Map.Entry<String, ISubFormatter> formatter : formatters) {
                if (formatter.getValue() instanceof IAttributeDescriptorProvider) {
                    map.put(formatter.getKey(),
                        (IAttributeDescriptorProvider)formatter.getValue());
                } else {
                    // A sub-formatter that cannot describe itself still gets a plain string
                    // descriptor named after its prefix. That keeps every registered prefix in the
                    // known list.
                    map.put(formatter.getKey(), new DefaultFormatDescriptor(formatter.getKey()));
                }
            }
            
        }
        
        return map;
    }
    
    /**
     * This class is used to represent attribute descriptors for attributes that
     * don't implement their own.  We can guarantee all attributes are always
     * included in the list by supplying this minimal implementation to fill in
     * the gaps.
     * 
     */
    protected static class DefaultFormatDescriptor implements IAttributeDescriptorProvider {
        private SimpleAttributeDescriptor desc;
        /**
         * Constructs a wrapper
         * 
         * @param attributeName the ID of the attribute that this wrapper applies
         * to.
         */
        public DefaultFormatDescriptor(String attributeName) {
            desc = new SimpleAttributeDescriptor(attributeName,
                attributeName, null, IAttributeDescriptor.CLASS_STRING, null);
        }

        /**
         * The same descriptor is returned whatever name is asked for, because this wrapper covers
         * exactly one attribute.
         */
        public IAttributeDescriptor getDescriptor(String attributeName) {
            return desc;
        }

        public String[] getAttributeIDs() {
            return new String[] {desc.getAttributeID()};
        }
    }    
    
}
