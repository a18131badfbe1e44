/*
 * Keeps one shared registry of context factories, keyed first by a context-type string and then by
 * component class, and builds element contexts from XML elements. createContext reads the
 * element's contexttype attribute. With no such attribute it asks the parent for a sub-context;
 * otherwise it looks up the factory registered for that type and component class. Either way,
 * updateContextId then stores the element's id, passed through the string fixer registry, together
 * with a dotted fully qualified id built from the parent's. The outer map is guarded by locking
 * itself, and each inner map by locking that map.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.ogscript.ScriptEvalStringFixer;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ContextFactoryRegistry
{
	/**
	 * Created when the class initialises; its constructor calls startup, so the script-eval string
	 * fixer is registered before the registry is first handed out.
	 */
	private static ContextFactoryRegistry registry = new ContextFactoryRegistry();
	
	public static ContextFactoryRegistry getDefault()
	{
		return registry;
	}
	
	/**
	 * Outer key is a context-type string. The inner LinkedHashMap keeps registration order per
	 * component class, which getFactory(String) relies on to pick the first one registered.
	 */
	private Map<String,Map<Class<?>,IContextFactory<?>>> factories = new HashMap<String, Map<Class<?>,IContextFactory<?>>>();
	
	/**
	 * Returns null for an unknown type unless create is true, in which case an empty ordered map
	 * is added under the type and returned.
	 */
	protected Map<Class<?>,IContextFactory<?>> getFactories(String type, boolean create)
	{
		synchronized(factories)
		{
			Map<Class<?>,IContextFactory<?>> map = factories.get(type);
			if (map == null && create)
			{
				map = new LinkedHashMap<Class<?>,IContextFactory<?>>();
				factories.put(type, map);
			}
			return map;
		}
	}
	
	/**
	 * Returns the earliest-registered factory still present for the type, whatever its component
	 * class, and null when the type is unknown or has no entries.
	 */
	public IContextFactory<?> getFactory(String type)
	{
		Map<Class<?>,IContextFactory<?>> map = getFactories(type, false);
		if (map != null)
		{
			synchronized(map)
			{
				if (map.isEmpty()) return null;
				return map.values().iterator().next();
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T> IContextFactory<T> getFactory(Class<T> clazz, String type)
	{
		Map<Class<?>,IContextFactory<?>> map = getFactories(type, false);
		if (map != null)
		{
			synchronized(map)
			{
				return (IContextFactory<T>)map.get(clazz);
			}
		}
		return null;
	}
	
	public String[] getContextTypes()
	{
		synchronized(factories)
		{
			// The returned array is a snapshot taken under the outer lock.
			return factories.keySet().toArray(new String[factories.size()]);
		}
	}
	
	private ContextFactoryRegistry()
	{
		startup();
	}
	
	/**
	 * Example: a parent FullyQualifiedID of "panel.main" and an element id of "btn" give ContextID
	 * "btn" and FullyQualifiedID "panel.main.btn". With no parent, or no parent value,
	 * FullyQualifiedID is just "btn". With no id attribute, or a null fixed id, child is returned
	 * unchanged.
	 */
	protected <T> IStyledElementContext<T> updateContextId(IStyledElementContext<T> parent, IStyledElementContext<T> child, Element contextElement)
	{
		if (child == null) return null;
		
		String elementID = null;
		
		if (contextElement.hasAttribute("id"))
		{
			elementID = StringFixerRegistry.getSingleton().fixID(contextElement.getAttribute("id"), parent);
		}
		
		if (elementID != null)
		{
			child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ContextID", elementID);
			
			String qualifiedID = null;
			
			if (parent != null)
			{
				Object parentQualified = parent.getAttribute("FullyQualifiedID");
				
				if (parentQualified != null)
				{
					qualifiedID = parentQualified.toString() + "." + elementID;
				}
			}
			
			if (qualifiedID != null)
			{
				child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "FullyQualifiedID", qualifiedID);
			} else
			{
				child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "FullyQualifiedID", elementID);
			}
		}
		
		return child;
	}
	
	public <T> IStyledElementContext<T> createContext(Class<T> componentType, IStyledElementContext<T> parent, Element contextElement)
	{
		if (contextElement == null) return null;
		
		// Without a contexttype attribute the parent builds the sub-context, and with no parent
		// nothing is created.
		if (!contextElement.hasAttribute(IContextFactory.ATT_CONTEXT_TYPE))
		{
			if (parent == null) return null;
			return updateContextId(parent,parent.createSubContext(contextElement), contextElement);
		}
		
		String contextType = contextElement.getAttribute(IContextFactory.ATT_CONTEXT_TYPE);
		IContextFactory<T> factory = null;
		
		synchronized(factories)
		{
			factory = getFactory(componentType,contextType);
		}
		if (factory != null)
		{
			return updateContextId(parent,factory.createContext(parent, contextElement), contextElement);
		}
		// An unregistered type, or no factory for this component class, yields null.
		return null;
	}

	public void startup()
	{
		StringFixerRegistry.getSingleton().registerFixer(new ScriptEvalStringFixer());
	}
	
	public void shutdown()
	{
		
	}
	
	/**
	 * Replaces any factory already registered for the same type and class. Re-inserting an
	 * existing key keeps its original place in the LinkedHashMap order.
	 */
	public <T> IContextFactory<T> registerFactory(Class<T> componentType, String factoryID, IContextFactory<T> factory)
	{
		Map<Class<?>,IContextFactory<?>> map = getFactories(factoryID, true);
		synchronized(map)
		{
			map.put(componentType, factory);
		}
		return factory;
	}
	
	/**
	 * The factory argument is not compared; whatever is registered for the class is removed. Once
	 * a type has no factories left, the type itself is dropped, so getContextTypes stops listing
	 * it.
	 */
	public <T> void unregisterFactory(Class<T> componentType, String factoryID, IContextFactory<T> factory)
	{
		synchronized(factories)
		{
			Map<Class<?>,IContextFactory<?>> map = getFactories(factoryID, false);
			if (map != null)
			{
				synchronized (map)
				{
					map.remove(componentType);
					if (map.isEmpty()) factories.remove(factoryID);
				}
			}
		}
	}
	
	/**
	 * Delegates to the first-registered factory for the type, and returns null for a null or
	 * unregistered type.
	 */
	public String getName(String contextType)
	{
		if (contextType == null) return null;
		IContextFactory<?> factory = getFactory(contextType);
		if (factory != null)
		{
			return factory.getName(contextType);
		}
		return null;
	}
	
	public String getDescription(IStyledElementContext<?> parent, String contextType, String objectID)
	{
		if (contextType == null) return null;
		IContextFactory<?> factory = getFactory(contextType);
		if (factory != null)
		{
			return factory.getDescription(parent,contextType,objectID);
		}
		return null;
	}
}
