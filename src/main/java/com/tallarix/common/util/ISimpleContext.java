package com.tallarix.common.util;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.IMustBeClosed;

import java.util.Collection;

/**
 * A context of attributes, ids and cleanup work. Contexts form a tree: lookups may fall through to
 * the parent, window-scoped values live on the root, and closing a context closes everything
 * registered with it.
 */
public interface ISimpleContext extends IMustBeClosed {

	/**
	 * Where a value is stored.
	 */
	public enum AttributeScope {
		/** In this context. */
		SCOPE_LOCAL,
		/** In the root context of the window, so every context of the window sees it. */
		SCOPE_WINDOW
	}

	/**
	 * Where a value is looked up.
	 */
	public enum FetchScope {
		/** In this context only. */
		FETCH_SCOPE_LOCAL_ONLY,
		/** In this context, then in the parents. */
		FETCH_SCOPE_LOCAL_OR_PARENT,
		/** In the parents only, skipping this context. */
		FETCH_SCOPE_PARENT_ONLY
	}

	/**
	 * @return true once {@link #close()} has been called
	 */
	public boolean isClosed();

	/**
	 * Registers an element to be closed with this context.
	 */
	public void addElementToCleanUp(IMustBeClosed element);

	/**
	 * Registers an element to be closed with this context ({@link AttributeScope#SCOPE_LOCAL}) or
	 * with the window ({@link AttributeScope#SCOPE_WINDOW}).
	 */
	public void addElementToCleanUp(AttributeScope scope, IMustBeClosed element);

	/**
	 * Counterpart of addElementToCleanUp: an element removed here is not closed with the context.
	 */
	public void removeElementToCleanUp(IMustBeClosed element);

	/**
	 * Looks the key up in this context, then in the parents.
	 */
	public Object getAttribute(String key);

	/**
	 * The scope chooses which contexts are searched; see FetchScope.
	 */
	public Object getAttribute(FetchScope fetchScope, String key);

	/**
	 * @return the elements registered under the id, or null when there are none
	 */
	public Collection<Object> getElementsById(String id);

	public String[] getAllIds();

	public void putElementById(String id, Object element);

	/**
	 * Takes the element as well as the id, since one id can hold several elements, as
	 * getElementsById returns a collection.
	 */
	public void removeElementById(String id, Object element);

	/**
	 * @return the named attribute scope, or null when none was created under that name
	 */
	public IPropertyMap<String, Object> getNamedScope(String scopeName);

	/**
	 * Reads one key from the scope getNamedScope returns for the name.
	 */
	public Object getNamedScopeAttribute(String scopeName, String key);
}
