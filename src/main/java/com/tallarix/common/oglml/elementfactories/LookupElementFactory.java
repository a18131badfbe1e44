package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This element factory handles lookup tables stored as context attributes.
 * Entries come from child "entry" elements and, optionally, from a properties
 * file given by the "src" attribute. Lookups without an "id" attribute share
 * a common table; lookups with an "id" attribute get their own table. With
 * attributes="true", the entries are stored as context attributes instead,
 * in the local or the window scope.
 */
public class LookupElementFactory implements IStyledElementFactory {
    
    /**
     * Also used as the context attribute key of the shared lookup table; per-id tables use
     * "idLookup-" plus the fixed id instead.
     */
    public static final String TAG_NAME = "lookup";
    
    /**
     * Finds a hash map of string keys and values, given the id.
     * @param id ID of hash map. If null, then the shared default hash map is used.
     * @param context Context for a hash map
     * @return Hash map for this ID if available in the current scope or the stack, or null
     */
    public static Map<String, String> findLookup(String id, IStyledElementContext context) {
        final String lookupKey;
        if (id == null) {
            lookupKey = TAG_NAME;
        }
        else {
            lookupKey = "idLookup-" + BasicIDFixer.fix(id, context);
        }
        
        // Searches the local scope first, then the parents, so an inner table hides an outer one
        // with the same key.
        @SuppressWarnings("unchecked")
        Map<String, String> lookupMap = (Map<String, String>)context.getAttribute(
                IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT,
                lookupKey
                );
        return lookupMap;
    }
 
    /**
     * Creates a hash map of string keys and values, given the id, in the
     * current scope, unless one already exists there.
     * @param id ID of hash map. If null, then the shared default hash map is used.
     * @param context Context for a hash map
     * @return Hash map for this ID in the current scope. A newly created hash
     * map falls back to the one found in the parents, if any.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, String> createLookup(String id, IStyledElementContext context) {
        final String lookupKey;
        if (id == null) {
            lookupKey = TAG_NAME;
        }
        else {
            lookupKey = "idLookup-" + BasicIDFixer.fix(id, context);
        }
        
        Map<String, String> lookupMap = (Map<String, String>)context.getAttribute(
                IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY,
                lookupKey
                );
        // One table per key per context: a second lookup element with the same key in the same
        // context adds to the existing table.
        if (lookupMap == null) {
            Map<String, String> parentLookupMap = (Map<String, String>)context.getAttribute(
                    IStyledElementContext.FetchScope.FETCH_SCOPE_PARENT_ONLY,
                    lookupKey
                    );
            // The new table is layered over the parent's table, when there is one, so entries
            // missing here can still resolve from the parent; the flag meaning is not shown here.
            lookupMap = new HierarchyHashMap(
                    parentLookupMap, 
                    false,
                    true
                    );
            context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, lookupKey, lookupMap);
        }
        return lookupMap;
    }
    
    /**
     * Gets a styled element. The entries of the lookup element are stored,
     * and no components are produced.
     * @param e Element, probably a display element.
     * @param context Context for which this element occurs.
     * @return Component array: zero-length
     * @throws OGLMLException An error has occurred
     */
    @Override
    public Component[] getStyledElement(Element e, IStyledElementContext context) throws OGLMLException {
        // Only the exact value "true" turns on attribute mode; anything else, including absent,
        // uses lookup tables.
        final boolean isAttributeLookup = "true".equals(e.getAttribute("attributes"));
        IStyledElementContext.AttributeScope attributeScope = IStyledElementContext.AttributeScope.SCOPE_LOCAL;
        String scope = e.getAttribute("scope");
        Map<String, String> globalLookup = null;
        Map<String, String> privateLookup = null;
        if (!isAttributeLookup) {
            // Note: This section isn't processed when we have attribute-lookup.
            // So we have three choices: scoped/private by id, private, and global.
            // The content includes unscoped/private and scoped/private.
            if (!"private".equals(scope) && (!e.hasAttribute("id"))) {
                globalLookup = createLookup(null, context);
            }
            else if (e.hasAttribute("id")) {
                String lookupKey = e.getAttribute("id");
                privateLookup = createLookup(lookupKey, context);
                globalLookup = null;
            }
            // The else part means nothing gets loaded.
        }
        else {
            // Note that here, we are using attribute scope rather than
            // lookup-Map-scope values.
            if ("window".equals(scope)) {
                // Any scope other than "window" stores the attributes locally.
                attributeScope = IStyledElementContext.AttributeScope.SCOPE_WINDOW;
            }
        }
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            // The tag name check ignores case, so "Entry" and "ENTRY" also match; a missing key
            // attribute gives the empty string.
            if (node instanceof Element && "entry".equals(((Element)node).getTagName().toLowerCase())) {
                String key = ((Element)node).getAttribute("key");
                String val = ((Element)node).getTextContent();
                // At most one table is non-null here, so each entry goes to one table or, in
                // attribute mode, to the context.
                if (globalLookup != null) {
                    globalLookup.put(key, val);
                }
                if (privateLookup != null) {
                    privateLookup.put(key, val);
                }
                if (isAttributeLookup) {
                    context.putAttribute(attributeScope, key, val);
                }
            }
        }
        if (e.hasAttribute("src")) {
            try {
                String scriptText = APIElementFactory.fetchScriptCache(
                        context, 
                        e,
                        BasicIDFixer.fix(e.getAttribute("src"), context)
                        );
                if (scriptText != null && (!scriptText.isEmpty())) {
                    Properties p = new Properties();
                    // Text starting with '<' is read as the XML properties format; anything else
                    // as the plain key=value format, both as UTF-8 bytes.
                    if (scriptText.startsWith("<")) {
                        p.loadFromXML(new ByteArrayInputStream(scriptText.getBytes("UTF-8")));
                    }
                    else {
                        p.load(new ByteArrayInputStream(scriptText.getBytes("UTF-8")));
                    }
                    // Properties iteration order is not defined, and entries from src run after
                    // child entries, so a duplicate key takes the src value.
                    Iterator<Entry<Object, Object>> iter = p.entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<Object, Object> entry = iter.next();
                        if (globalLookup != null) {
                            globalLookup.put(entry.getKey().toString(), entry.getValue().toString());
                        }
                        if (privateLookup != null) {
                            privateLookup.put(entry.getKey().toString(), entry.getValue().toString());
                        }
                        if (isAttributeLookup) {
                            context.putAttribute(attributeScope, entry.getKey().toString(), entry.getValue().toString());
                        }
                    }
                }
            }
            catch (MalformedURLException ex) {
                // Ignore a bad URL
            }
            catch (InvalidPropertiesFormatException ex) {
                // Ignore invalid property format
            }
            catch (UnsupportedEncodingException ex) {
                // Ignore unsupported encoding
            }
            catch (IOException ex) {
                // Ignore I/O errors.
            }
        }
        return new Component[0];
    }
}
