package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Elements of this class create lookup tables and register them using the look-up id, 
 * as well as optionally store local variables in the context (scope can be specified)
 *
 * @param <E> the resulting element type - not actually used
 */
public class BasicLookupElementFactory<E> extends AbstractGenericElementFactory<E> {
	
	public static final String TAG_NAME = "lookup";

	/** Get a lookup table from the context
	 * 
	 * @param id The lookup id
	 * @param context The context
	 * @return The lookup table
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> findLookup(String id, IStyledElementContext<?> context) {
		// A null id selects the single shared table under "lookup"; any other id maps to
		// "idLookup-" plus the fixed id, looked up in this context or its parents.
		final String key = id==null?"lookup":"idLookup-"+StringFixerRegistry.getSingleton().fixID(id, context);
		final Map<String,String> lookupMap = (Map<String,String>) context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT,key);
		return lookupMap;
	}
		
	/** Find or create a lookup table in the context
	 * 
	 * @param id The lookup id
	 * @param context The context
	 * @return The lookup table
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> createLookup(String id, IStyledElementContext<?> context) {
		final String key = id==null?"lookup":"idLookup-"+StringFixerRegistry.getSingleton().fixID(id, context);
		// Only a local table counts as existing; if there is none, a new local table is made that
		// chains to the parent's table, so local entries are added without writing into the
		// parent.
		Map<String,String> lookupMap = (Map<String,String>) context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY,key);
		if(lookupMap==null) {
			// chain the new local lookup to the parent's lookup
			lookupMap = new HierarchyHashMap<String,String>((Map<String,String>) context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, key), false,true);
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,key,lookupMap);
		}
		return lookupMap;
	}
	
	/** Constructor 
	 * @param eClass Class of element
	 */
	public BasicLookupElementFactory(Class<E> eClass) {
		super(eClass);
	}
	
	/** Check if we are doing attribute lookup
	 * 
	 * @param element The element
	 * @return true if doing attribute lookup
	 */
	protected boolean isAttributeLookup(Element element) {
		return "true".equals(element.getAttribute("attributes"));
	}
	
	/** Get the actual lookup for the element; none for attribute lookups or private ones without an id
	 * 
	 * @param element The element
	 * @param context Its context
	 * @return the std lookup map
	 */
	protected Map<String,String> getLookup(Element element, IStyledElementContext<E> context) {
		if(isAttributeLookup(element))
			return null;
		String scope = element.getAttribute("scope");
		// Without an id, a non-private lookup fills the shared table, while a private one gets no
		// table at all and its entries are dropped.
		if(!"private".equals(scope) && element.hasAttribute("id")==false) {
			// single lookup - always "lookup"
			return createLookup(null, context);
		} else if(element.hasAttribute("id")) {
			// id-specific lookup
			return createLookup(element.getAttribute("id"), context);
		} else {
			return null;
		}
	}

	/** For attribute lookups - get the scope (local/window)
	 * 
	 * @param element The element
	 * @return the scope
	 */
	protected ISimpleContext.AttributeScope getAttributeScope(Element element) {
		ISimpleContext.AttributeScope scope = ISimpleContext.AttributeScope.SCOPE_LOCAL;
		if("window".equals(element.getAttribute("scope")))
			scope = ISimpleContext.AttributeScope.SCOPE_WINDOW;
		return scope;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public E[] getStyledElement(Element element, IStyledElementContext<E> context)  throws OGLMLException {
		// gather entries and put them into the lookup
		final boolean isAttributeLookup = isAttributeLookup(element);
		final ISimpleContext.AttributeScope as = getAttributeScope(element);
		// Attribute lookups skip the table and write each entry straight into the context at the
		// chosen scope.
		final Map<String,String> lookup = isAttributeLookup ? null : getLookup(element, context);
		final NodeList nl = element.getChildNodes();
		for(int i=0; i<nl.getLength(); i++) {
			Node node = nl.item(i);
			// The tag name is compared case-insensitively, so "Entry" also counts; a missing key
			// attribute becomes the empty-string key.
			if(node instanceof Element && "entry".equals(((Element)node).getTagName().toLowerCase())) {
				String key = ((Element)node).getAttribute("key");
				String val = ((Element)node).getTextContent();
				if(lookup!=null)
					lookup.put(key,val);
				if(isAttributeLookup) {
					context.putAttribute(as,key,val);
				}
			}
		}
		// Lookups register data only and never produce elements.
		return createReturnArray(0);
	}
}
