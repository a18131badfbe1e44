/*
 * Maps keys to script object factories. It answers the IOGScriptObjectFactory calls by delegating
 * to the factory registered under the key, or returns null if there is none. A root registry is
 * preloaded with one StandardOGScriptObjectFactory for every standard key, while a child registry
 * wraps its parent's map in a HierarchyHashMap. getDefault returns one shared root instance.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A standard factory registry that allows for registering other factories to create globally available OGScript objects.
 */
public class OGScriptObjectFactoryRegistry implements IOGScriptObjectFactory {

	private static OGScriptObjectFactoryRegistry registry = new OGScriptObjectFactoryRegistry();

	public static OGScriptObjectFactoryRegistry getDefault() {
		return registry;
	}

	/**
	 * Cached key array for getKeys; cleared by every register and unregister call.
	 */
	private String[] keys = null;
	private Map<String, IOGScriptObjectFactory> factories = null;

	public OGScriptObjectFactoryRegistry() {
		this(null);
	}
	
	/**
	 * Builds a new array on each call, unlike getKeys.
	 */
	public String[] getGlobalObjects() {
		return factories.keySet().toArray(new String[factories.size()]);
	}

	@SuppressWarnings("unchecked")
	public OGScriptObjectFactoryRegistry(OGScriptObjectFactoryRegistry parentRegistry) {
		if (parentRegistry == null) {
			factories = new HashMap<String, IOGScriptObjectFactory>();

			StandardOGScriptObjectFactory standard = new StandardOGScriptObjectFactory();
			for (String key : StandardOGScriptObjectFactory.STANDARD_OBJECTS) {
				registerFactory(key, standard);
			}
		} else {
			factories = new HierarchyHashMap<String, IOGScriptObjectFactory>(parentRegistry.getMap());
		}
	}

	/**
	 * The same cached array instance is returned until the next register or unregister.
	 */
	public String[] getKeys() {
		if (keys == null) {
			int count = 0;
			keys = new String[factories.size()];
			for (String key : factories.keySet()) {
				keys[count] = key;
				count++;
			}
		}
		return keys;
	}

	public IOGScriptObjectFactory getFactory(String key) {
		return factories.get(key);
	}

	protected Map<String, IOGScriptObjectFactory> getMap() {
		return factories;
	}

	/**
	 * Returns null for a null child. With an "id" attribute, the id is stored as ContextID and
	 * also used to build FullyQualifiedID: a parent "main" with id "panel" gives "main.panel", and
	 * with no parent qualified id it gives "panel". Without an id the child is returned unchanged.
	 */
	protected ISimpleContext updateContextId(IStyledElementContext parent, IStyledElementContext child, Element contextElement) {
		if (child == null)
			return null;

		String elementID = null;
		if (contextElement.hasAttribute("id"))
			elementID = StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("id"), parent);

		
		if (elementID != null) {
			
			child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ContextID", elementID);

			String qualifiedID = null;
			if (parent != null) {
				Object parentQualified = parent.getAttribute("FullyQualifiedID");
				if (parentQualified != null)
					qualifiedID = parentQualified.toString() + "." + elementID;
			}

			if (qualifiedID != null) {
				child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "FullyQualifiedID", qualifiedID);
			} else {
				child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "FullyQualifiedID", elementID);
			}

		}
		return child;
	}

	public void registerFactory(String factoryID, IOGScriptObjectFactory factory) {
		synchronized (factories) {
			keys = null;
			factories.put(factoryID, factory);
		}

	}

	/**
	 * Removes only if the very same instance is registered, so a replacement under the same id
	 * survives; the key cache is cleared either way.
	 */
	public void unregisterFactory(String factoryID, IOGScriptObjectFactory factory) {
		synchronized (factories) {
			keys = null;
			if (factories.get(factoryID) == factory) {
				factories.remove(factoryID);
			}
		}

	}
	
	@Override
	public Object getGlobalScriptTemplates(String name,IStyledElementContext context) {
		IOGScriptObjectFactory fact = getFactory(name);
		if (fact != null)
			return fact.getGlobalScriptTemplates(name, context);
		return null;
	}

	@Override
	public Object createGlobalObject(String name,IStyledElementContext context) {
		IOGScriptObjectFactory fact = getFactory(name);
		if (fact != null)
			return fact.createGlobalObject(name, context);
		return null;
	}
}
