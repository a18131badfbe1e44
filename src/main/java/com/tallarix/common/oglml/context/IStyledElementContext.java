/*
 * Contract for a node in a tree of contexts built from XML elements. Each node is linked to its
 * parent and carries attributes, formatting, a script scope, product-root lookup, exclusion and
 * selection state. getRootContext is the only method with a body: it climbs getParentContext links
 * to the top. ContextMatcher and ProductRootManager walk the same parent links to find product
 * roots.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

public interface IStyledElementContext<E> extends ISimpleContext
{

	public void setDirty(boolean dirty);
	public boolean isDirty();
	
	/**
	 * ContextMatcher compares ids against this value first and uses getPrimaryIdentifier only as a
	 * fallback.
	 */
	public String getContextID();

	public ControlFormatter getControlFormatter();
	
	public IStyledElementFactory<E> getOglmlElementFactory();

	public IRevealListener getRootRevealListener();

	/**
	 * Returns this when there is no parent. The loop ends only if the parent chain has no cycle.
	 */
	public default IStyledElementContext<E> getRootContext()
	{
		IStyledElementContext<E> ctx = this;
		
		IStyledElementContext<E> parent = ctx.getParentContext();
		
		while(parent != null)
		{
			ctx = parent;
			parent = ctx.getParentContext();
		}
		
		return ctx;
	}

	/**
	 * A null return marks the top of the tree; getRootContext, ContextMatcher and
	 * ProductRootManager all stop there.
	 */
	public IStyledElementContext<E> getParentContext();
	
	public IReloadableContainer getRootContainer();
	
	public Object putAttribute(AttributeScope scope, String key, Object value);
	
	public Object putAttribute(AttributeScope scope, String key, Object value, boolean overwrite);
	public IPropertyMap<String,Object> createNamedScope(AttributeScope scope, String name);
	public Object putNamedScopeAttribute(String scopeName, String key, Object value);

	public void rebuildComplete(Object source, RebuildEvent event);
	
	/**
	 * Returns true if executing in the UI thread
	 */
	public boolean isUIThread();
	
	/**
	 * Runs code in the UI thread, optionally waiting for it to finish.
	 */
	public void runInUIThread(Runnable run, boolean wait);

	/**
	 * Runs code in the UI thread without waiting.
	 */
	public void runInUIThread(Runnable run);
	
	public Object createScriptObject(IOGScriptObjectFactory factory, String globalID, IStyledElementContext<E> destination);
	public ScriptableObject getContextScope();
	
	public boolean isProductTypeActive(String productType);
	public String[] getActiveProductTypes();
	
	public void registerProductRoot(String contextType, IProductRootContext<E> context);
	
	/**
	 * ProductRootManager.getMissingContexts calls this with a null type, and getRootsAbove and
	 * getRootsBelow return null when this does.
	 */
	public IProductRootContext<E>[] getProductRoots(String contextType);

	public void rebuild(Object source, RebuildEvent event);

	/**
	 * DefaultExclusionStack is one implementation of the returned type.
	 */
	public IExclusionStack getExclusionStack();
	
	public void setNonUIPersistentSelection(ISelectionInfo persistentSelection);
	public void putNonUIPersistentSelection(String id, ISelectionPersists persists);
	public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> closedElements);

	public void addPropertyChangeListener(String name, PropertyChangeListener listener);
	public void removePropertyChangeListener(String name, PropertyChangeListener listener);

	/**
	 * ContextFactoryRegistry.createContext uses this for elements without a contexttype attribute,
	 * then sets the sub-context's ContextID and FullyQualifiedID.
	 */
	public IStyledElementContext<E> createSubContext(Element element);

	
	public boolean hasPendingWork();
}
