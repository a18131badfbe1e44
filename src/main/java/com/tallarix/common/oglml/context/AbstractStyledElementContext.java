/*
 * Base for a tree of contexts in which each context registers with its parent when built.
 * Attribute reads fall back through the ancestors, while window-scoped writes and cleanup go up to
 * the topmost context. The dirty flag and the product-root registry live only at the top. Element
 * ids resolve at the nearest context that is an id root for that id, or at the top. Closing
 * unregisters from the parent, then closes the subcontexts and every registered closeable. Rebuild
 * refreshes and onLoad runnables are put on the UI thread and queue themselves again until loading
 * has finished.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.connection.util.ConcurrentCachingCollection;
import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.connection.util.PropertyMap;
import com.tallarix.common.connection.util.RunnableWithData;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommands;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommandsFactory;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.OGScriptObjectFactoryRegistry;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.mozilla.javascript.ScriptableObject;

/**
 * This abstract implementation is designed to single handle some of the common problems
 * with context based root objects (like OGLMLContainers) and provide possibly other
 * base functionality...  make sure you understand how this class interacts with
 * the areas you actually care about, it might just be a badly scoped idea. =)
 */
public abstract class AbstractStyledElementContext <E> implements IParentStyledElementContext<E>  {
    
    /** All scoped attributes registered under a particular name have this prefix. */
    public static final String SCOPE_ATTRIBUTE_PREFIX = "com.tallarix.contexts.scopes.";
    
    // === BEGIN BEAN PROPERTIES ===
    
    /** Fires property change notifications for this context. */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);
    
    /** Indicates whether this is a product root context or not. */
    private boolean productRoot;
    
    // === END BEAN PROPERTIES ===
    
    /** Subcontexts. */
    private ConcurrentCachingCollection<IStyledElementContext<E>> subContexts 
        = new ConcurrentCachingCollection<IStyledElementContext<E>>(true);
    
    /**
     * Elements that must be closed at cleanup time.
     */
    private ConcurrentCachingCollection<IMustBeClosed> elementsToCleanUp
        = new ConcurrentCachingCollection<IMustBeClosed>(true);
    
    /**
     * Dynamic Attributes for this Context.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();
    
    /**
     * Map of component ids to Component arrays.
     */
    private Map<String, Collection<Object>> idToElementMap
        = Collections.synchronizedMap(new LinkedHashMap<String, Collection<Object>>());
    
    /** Map of nonUI persistence handlers. */
    // dead simple implementation...  examine if this bites me in the butt,
    // or is used enough to warrant a full private static interface and set of classes.
    private Map<String, ISelectionPersists> nonUISelectionInfo 
        = new LinkedHashMap<String, ISelectionPersists>();
    
    /** Stack of exclusion objects for this context */
    private IExclusionStack exclusionStack = new DefaultExclusionStack();
    
    /**
     * Any children that are ProductRoot contexts will register against us.
     * Subcontexts query our productRootManager for information related to
     * active ListContexts.
     * 
     * Alternatively, if we have a parent, we forward methods related to productRoots
     * and let the parent handle the management.
     */
    private ProductRootManager<E> productRootManager = new ProductRootManager<E>();

    /**
     * Indicates what context is above this one.
     */
    private IStyledElementContext<E> parentContext;
    
    /**
     * Globals scope for OGScript.
     */
    private ScriptableObject ogScriptScope;
    /**
     * ID caches in this context should be maintained with respect to a
     * "context identifier", by convention the context id should start with '.' so
     * to begin it articulates that it's idRoot.
     */
    private boolean idRoot = false;
	/**
	 * Set by close and never reset. Once set, addElementToCleanUp closes new elements at once and
	 * the load and rebuild methods do nothing.
	 */
	private boolean isClosed = false;
    
    /**
     * parentContext is assigned before the local attribute is stored, and the context then joins
     * the parent's subcontext and cleanup lists. That is how closing the parent also closes this
     * one. The subcontext collection is exposed under the local attribute "SubContexts".
     */
    public AbstractStyledElementContext(IStyledElementContext<E> parentContext) {
        super();
        this.parentContext = parentContext;
        
        putAttribute(AttributeScope.SCOPE_LOCAL, "SubContexts", subContexts);
        
        if(parentContext instanceof IParentStyledElementContext<?>) {
            @SuppressWarnings("unchecked")
            IParentStyledElementContext<E> parentContext2 
                = (IParentStyledElementContext<E>) parentContext;
            
            parentContext2.registerSubContext(this);
        }
        
    }
    
    /**
     * Only the top context stores the flag; every child forwards to its parent. The top writes
     * "dirty" only when the value changes, and it fires the change to its own listeners and to all
     * descendants.
     */
    public void setDirty(boolean dirtyState) {
    	if(parentContext != null) {
    		parentContext.setDirty(dirtyState);
    	} else if(isDirty() != dirtyState) {
    	    putAttribute(AttributeScope.SCOPE_LOCAL, "dirty", dirtyState, true);
    	}
    }
    
    public boolean isDirty() {
    	if(parentContext != null)
    		return parentContext.isDirty();
    	
    	// An unset attribute gives null, which counts as not dirty.
    	return Boolean.TRUE.equals(getAttribute("dirty"));
    }
    
    public boolean isIdRoot() {
        return idRoot;
    }
    
    /**
     * True only for an id-root context when the id is null or starts with '.'. For example
     * ".panel" gives true, while "panel" and "" give false.
     */
    public boolean isIdRoot(String testID) {
        if(!idRoot)
            return false;
        
        if(testID == null || (testID.length() > 0 && testID.charAt(0) == '.')) {
            return true;
        } 
       
        return false;
    }

    public void setIdRoot(boolean idRoot) {
        this.idRoot = idRoot;
    }

    /**
     * A null factory gives null; otherwise the factory builds the object for this key and context.
     */
    public Object createScriptObject(IOGScriptObjectFactory factory, String key,
            IStyledElementContext<E> context) {
        if(factory != null)
            return factory.createGlobalObject(key, context);
        
        return null;
    }
    
    public String getContextID() {
        // Reads local attributes only, so a child never reports its parent's ContextID.
        Object o = getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextID");
        if(o != null)
            return o.toString();
        return null;
    }
    
    /**
     * Builds the scope lazily with a check inside the lock. Asking the parent first means the
     * first call creates the whole chain of scopes up to the top, each chained to its parent's
     * scope.
     */
    public ScriptableObject getContextScope() {
        if(ogScriptScope != null)
            return ogScriptScope;
        
        synchronized(this) {
            if(ogScriptScope != null)
                return ogScriptScope;
            
            IStyledElementContext<E> parent = getParentContext();
            if(parent != null)
                ogScriptScope = new OGScriptScope(this, parent.getContextScope());
            else
                ogScriptScope = new OGScriptScope(this, null);
        }
        
        return ogScriptScope;
    }
    
    public IStyledElementContext<E> getParentContext() {
        return parentContext;
    }

    /**
     * Reuses a local "ogscriptGlobals" map if one exists. Otherwise it builds one, on the nearest
     * ancestor's map when that is a Map or empty when not, and stores it locally so later calls
     * reuse it. Defaults are installed into the map in both cases.
     */
    @SuppressWarnings("unchecked")
    protected void initOGScript() {
        Map<String, Object> mapToUse;
        Object possibleMap = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ogscriptGlobals");
        
        if(possibleMap == null) {
            possibleMap = getAttribute(FetchScope.FETCH_SCOPE_PARENT_ONLY, "ogscriptGlobals");
            if(possibleMap instanceof Map) {
                mapToUse = new HierarchyHashMap<String, Object>((Map<String, Object>)possibleMap);
            } else {
                mapToUse = new HashMap<String, Object>();
            }
                
            putAttribute(AttributeScope.SCOPE_LOCAL, "ogscriptGlobals", mapToUse);
        } else {
            mapToUse = (Map<String, Object>)possibleMap;
        }
        
        installOGScriptGlobals(mapToUse);
    }
    
    /**
     * Entries already in the map are never replaced. All missing command keys share one factory,
     * which is created only if at least one key is missing. Each missing registry key maps to the
     * registry itself.
     */
    protected void installOGScriptGlobals(Map<String, Object> globalsMap) {
        // not thrilled about the context level mechanism of this, but it does
        // let me avoid shifting controls to a PaintableOGMLContainer on a refresh.
        
        // this really belongs in the OGMLContainerContext, but we can refactor it up later.
        AbstractOGScriptCommandsFactory fact = null;
        for(String key : AbstractOGScriptCommands.OBJECT_KEYS) {
            if(!globalsMap.containsKey(key)) {
                if(fact == null)
                    fact = createOgScriptCommandsFactory();
                
                globalsMap.put(key, fact);
            }
        }
        
        // plug in our default set of alternate OGML/OGScript factories as well.
        OGScriptObjectFactoryRegistry factReg = OGScriptObjectFactoryRegistry.getDefault();
        for(String key : factReg.getKeys()) {
            if(!globalsMap.containsKey(key)) {
                globalsMap.put(key, factReg);
            }
        }
    }

    /**
     * Called at most once per installOGScriptGlobals call, and only when a command key is absent.
     */
    protected abstract AbstractOGScriptCommandsFactory createOgScriptCommandsFactory();
    
	public boolean isClosed() {
		return isClosed;
	}

    /**
     * Closes all subcontexts and anything registered via addElementToCleanUp, then
     * clears our attributes map and idToElementMap.
     */
    public void close() {
        IStyledElementContext<E> parent;
        
        // Leaving the parent first keeps the parent's later close from reaching this context
        // again.
        if((parent = getParentContext()) instanceof IParentStyledElementContext<?>) {
            @SuppressWarnings("unchecked")
            IParentStyledElementContext<E> parentCtx = (IParentStyledElementContext<E>) parent;
            parentCtx.unregisterSubContext(this);
        }
        
        // Marked closed before anything is closed, so elements added while closing are closed at
        // once instead of being left in a cleared list.
        isClosed = true;
        
        // Each subcontext unregisters from this one as it closes, which changes subContexts and
        // elementsToCleanUp. Iterating a snapshot avoids that. Because unregistering also removes
        // the subcontext from elementsToCleanUp, the cleanup snapshot below no longer holds it,
        // and it is not closed twice.
        Object [] subArray = subContexts.toArray();
        subContexts.clear();
        for(Object ctx : subArray) {
            @SuppressWarnings("unchecked")
            IStyledElementContext<E> ctx2 = (IStyledElementContext<E>) ctx;
            ctx2.close();
        }
        
        Object [] cleanUpArray = elementsToCleanUp.toArray();
        elementsToCleanUp.clear();
        
        // Null entries are skipped. A RuntimeException from one element is printed, and the
        // remaining elements are still closed.
        for(Object element : cleanUpArray) {
            if(element != null) {
                try {
                    ((IMustBeClosed) element).close();
                } catch(RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // Cleared last, so closing children and elements can still read ids and attributes.
        idToElementMap.clear();
        attributes.clear();
    }
    

    /**
     * Three cases: if already closed, the element is closed immediately. Window scope with a
     * parent passes it up, so it ends at the top context. Anything else is kept in this context's
     * list. The lock matches the one in registerSubContext.
     */
    public void addElementToCleanUp(AttributeScope scope, IMustBeClosed element) {
        if(isClosed()) {
            // either we do it or nobody will.
            element.close();
        } else if(parentContext != null && scope == AttributeScope.SCOPE_WINDOW) {
            parentContext.addElementToCleanUp(scope, element);
        } else {
            synchronized(elementsToCleanUp) {
                elementsToCleanUp.add(element);
            }
        }
    }
    
    /**
     * Local scope: the element is closed with this context.
     */
    public void addElementToCleanUp(IMustBeClosed element) {
        addElementToCleanUp(AttributeScope.SCOPE_LOCAL, element);
    }
    
    /**
     * Removes only from this context's own list; elements passed up under SCOPE_WINDOW are held by
     * an ancestor.
     */
    public void removeElementToCleanUp(IMustBeClosed element) {
        elementsToCleanUp.remove(element);
    }
    
    public Object getAttribute(String key) {
        return getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, key);
    }

    /**
     * A stored null counts as absent. The parent is asked with getAttribute(key), which is
     * local-or-parent, so both fallback scopes search the whole ancestor chain. For example,
     * PARENT_ONLY on a grandchild finds a value held only at the top.
     */
    public Object getAttribute(FetchScope fetchScope, String key) {
        Object obj;
        
        if(fetchScope != FetchScope.FETCH_SCOPE_PARENT_ONLY) {
        
            obj = attributes.get(key);
            if(obj != null)
                return obj;
        
        }
        
        if(fetchScope != FetchScope.FETCH_SCOPE_LOCAL_ONLY && getParentContext() != null) {
            return getParentContext().getAttribute(key);
        }
        
        return null;
    }

    public Object putAttribute(AttributeScope scope, String key, Object value) {
        return putAttribute(scope, key, value, false);
    }
    
    /**
     * {@inheritDoc}
     */ 
    public Object putAttribute(AttributeScope scope, String key, Object value, boolean fireChange) {
        if(parentContext != null) {
            if(scope == AttributeScope.SCOPE_WINDOW)
                return parentContext.putAttribute(scope, key, value, fireChange);
        }
        
        Object attrib = attributes.put(key, value);
        if(fireChange)
            firePropertyChange(key, attrib, value);
        return attrib;
    }
    
    /**
     * Named scopes are attributes under SCOPE_ATTRIBUTE_PREFIX plus the name; "grid" is stored
     * under "com.tallarix.contexts.scopes.grid". Any ancestor's scope is visible.
     */
    @SuppressWarnings("unchecked")
    public IPropertyMap<String, Object> getNamedScope(String scopeName) {
        if(scopeName == null)
            return null;
        IPropertyMap<String, Object> result = (IPropertyMap<String, Object>) 
            getAttribute(SCOPE_ATTRIBUTE_PREFIX + scopeName);
        return result;
    }
    
    /**
     * For local scope, an existing local map is returned. Otherwise the nearest ancestor's map, if
     * any, becomes the parent of a new PropertyMap stored here. For other scopes, any visible map
     * is returned as it is, or a new one with no parent is stored through putAttribute, so window
     * scope lands at the top.
     */
    @SuppressWarnings("unchecked")
    public IPropertyMap<String, Object> createNamedScope(AttributeScope scope,
            String scopeName) {
        if(scopeName == null)
            return null;
        
        IPropertyMap<String, Object> localMap = null;
        IPropertyMap<String, Object> parentMap = null;
        
        if(scope == AttributeScope.SCOPE_LOCAL) {
            // if we have a local map, we're good to go.
            localMap = (IPropertyMap <String, Object>) 
            getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, SCOPE_ATTRIBUTE_PREFIX + scopeName);
        
            if(localMap == null) {
                parentMap = (IPropertyMap <String, Object>) 
                getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, SCOPE_ATTRIBUTE_PREFIX + scopeName);
            }
        } else {
            localMap = getNamedScope(scopeName);
        }
        
        if(localMap != null)
            return localMap;
        
        localMap = new PropertyMap(parentMap, true);
        putAttribute(scope, SCOPE_ATTRIBUTE_PREFIX + scopeName, localMap);
        return localMap;
    }
    
    /**
     * Returns null when the name is null or no such scope is visible.
     */
    public Object getNamedScopeAttribute(String scopeName, String key) {
        if(scopeName == null)
            return null;
        
        IPropertyMap<String, Object> map = getNamedScope(scopeName);
        if(map == null)
            return null;
        
        return map.get(key);
    }

    /**
     * Returns null when the name or key is null or the scope does not exist; it never creates the
     * scope. Otherwise it returns the previous value.
     */
    public Object putNamedScopeAttribute(String scopeName, String key, Object value) {
        if(scopeName == null || key == null)
            return null;
        
        IPropertyMap<String, Object> map = getNamedScope(scopeName);
        if(map == null)
            return null;
        
        return map.put(key, value);
    }
    
    /**
     * A lookup is passed up until it reaches a context that is an id root for this id, or the top.
     * If there is no direct entry and the id ends in ".digits", the part before the last dot is
     * looked up and the element at that position is returned, in insertion order. For example
     * "row.2" gives the third element under "row", or null when "row" has fewer than three.
     */
    public Collection<Object> getElementsById(String id) {
        if(id == null)
            return null;
        
        if(parentContext != null && !isIdRoot(id)) {
            return parentContext.getElementsById(id);
        }
        
        Collection<Object> result = idToElementMap.get(id);
        
        if(result == null && id.matches("^.*\\.\\d+$")) {
            int dotIndex = id.lastIndexOf('.');
            String prefix = id.substring(0, dotIndex);
            int index = StringParseUtils.parseInt(id.substring(dotIndex + 1));
            Collection<Object> objs = getElementsById(prefix);
            if(objs != null && objs.size() > index) {
                Object resultObj = objs.toArray()[index];
                return Collections.singleton(resultObj);
            }
        }
        
        return result;
    }
    
    public String[] getAllIds() {
        // Uses the no-argument isIdRoot, so any id-root context answers with its own keys,
        // whatever their first character.
        if(parentContext != null && !isIdRoot())
            return parentContext.getAllIds();
        
        return idToElementMap.keySet().toArray(new String[idToElementMap.size()]);
    }

    /**
     * When the id does not stop at this context, it is added to the parent chain and also to this
     * context's own map, because the code carries on after the call.
     */
    public void putElementById(String id, Object obj) {
        if(parentContext != null && !isIdRoot(id)) {
            parentContext.putElementById(id, obj);
        }
        
        Collection<Object> col = idToElementMap.get(id);
        if(col == null) {
            // The insertion order of the LinkedHashSet is what the ".N" index lookup counts by,
            // and adding the same object twice keeps one entry.
            col = new LinkedHashSet<Object>();
            idToElementMap.put(id, col);
        }
        col.add(obj);
    }

    public void removeElementById(String id, Object obj) {
        // Mirrors putElementById: the object is removed along the parent chain and from the local
        // map. An empty set stays under its id.
        if(parentContext != null && !isIdRoot(id)) {
            parentContext.removeElementById(id, obj);
        }
        
        Collection<Object> col = idToElementMap.get(id);
        if(col == null)
            return;
        
        col.remove(obj);
    }

    /**
     * Joining elementsToCleanUp is what lets close() close subcontexts that were never in
     * subContexts. The contains check keeps the subcontext list free of duplicates.
     */
    public void registerSubContext(IStyledElementContext<E> context) {
        synchronized(elementsToCleanUp) {
            elementsToCleanUp.add(context);
        }
        synchronized(subContexts) {
            if(!subContexts.contains(context))
                subContexts.add(context);
        }
    }

    public void unregisterSubContext(IStyledElementContext<E> context) {
        synchronized(elementsToCleanUp) {
            elementsToCleanUp.remove(context);
        }
        synchronized(subContexts) {
            subContexts.remove(context);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isProductTypeActive(String contextType) {
        // True when this context, or any ancestor, is a product root of the given type.
        if(this instanceof IProductRootContext 
                && ((IProductRootContext) this).isProductRoot() 
                && contextType.equals(((IProductRootContext) this).getContextType())) {
            return true;
        }
        
        IStyledElementContext<E> ctx = getParentContext();
        if(ctx != null)
            return ctx.isProductTypeActive(contextType);
        
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getActiveProductTypes() {
        // Only the top context's manager answers; every other context forwards.
        IStyledElementContext<E> parent = getParentContext();
        if(parent != null) {
            return parent.getActiveProductTypes();
        }
        
        if(productRootManager != null) {            
            return productRootManager.getActiveContextTypes();
        }
        
        return null;

    }
    
    /**
     * {@inheritDoc}
     */
    public void registerProductRoot(String contextType, IProductRootContext<E> context) {
        // A null type is ignored. Registration is forwarded up so that every product root in the
        // tree lands in the top context's manager.
        if(contextType == null)
            return;
        
        IStyledElementContext<E> parent = getParentContext();
        if(parent != null) {
            parent.registerProductRoot(contextType, context);
            return;
        }
        
        if(productRootManager != null) {
            productRootManager.registerContextRoot(contextType, context);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public IProductRootContext<E>[] getProductRoots(String contextType) {
        IStyledElementContext<E> parent = getParentContext();
        if(parent != null) {
            return parent.getProductRoots(contextType);
        }
        
        if(productRootManager != null) {            
            return productRootManager.getProductRoots(contextType);
        }
        
        return null;
    }
    
    /**
     * A context with no parent always counts as a product root, whatever the flag says.
     */
    public boolean isProductRoot() {
        if(getParentContext() != null && !productRoot)
            return false;
        
        return true;
    }

    /**
     * Registers only when set to true and this context implements IProductRootContext; the type
     * comes from getContextType.
     */
    public void setProductRoot(boolean productRoot) {
        this.productRoot = productRoot;
        
        if(productRoot && this instanceof IProductRootContext<?>) {
            @SuppressWarnings("unchecked")
            IProductRootContext<E> ctx = (IProductRootContext<E>) this;
            registerProductRoot(ctx.getContextType(), ctx);
        }
    }
    
    /**
     * Loads are pending while this context's work queue has entries or "OnLoadCount", found here
     * or in an ancestor, is a positive Integer. A missing value or one of another type counts as
     * 0. A closed context reports false.
     */
    public boolean isStillWaitingForLoads() {
    	if(isClosed()) {
    		return false;
    	}
    	
        if(OGLMLContainerWorkQueue.getQueue(this).getQueueSize() > 0) 
            return true;
        
        Object count = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "OnLoadCount");
        if(!(count instanceof Integer))
            count = 0;
        
        if(((Integer) count) > 0)
            return true;

        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public void rebuildComplete(final Object reloadedObj, final RebuildEvent evt) {
    	if(isClosed())
    		return;
    	
        // check our internal yes/no mechanism.
        if(isStillWaitingForLoads()) {
            // Posts itself back to the UI thread and checks again, so this polls until loading is
            // done or the context closes.
            runInUIThread(new Runnable() {
                public void run() {
                    rebuildComplete(reloadedObj, evt);
                }
            });
            return;
        }
        
        // isStillWaitingForLoads also returns false once closed, so this check stops a closed
        // context from getting a refresh.
        if(isClosed())
        	return;
        
        runInUIThread(new Runnable() {
            public void run() {
                refreshRebuiltComponentInEDT(reloadedObj, evt);
            }
        });

    }
    
    public void runInUIThread(Runnable runnable) {
        runInUIThread(runnable, true);
    }

    @SuppressWarnings("unchecked")
    public void runOnLoads(final RebuildEvent rebuildEvent) {
    	if(isClosed())
    		return;
    	
        // Runs only on the UI thread with no loads pending; otherwise it requeues itself on the UI
        // thread.
        if(!isUIThread() || isStillWaitingForLoads()){
            runInUIThread(new Runnable() {
                public void run() {
                    runOnLoads(rebuildEvent);
                }
            });
            
            return;
        }
        
        // The "OnLoad" collection may belong to an ancestor, and it is then that ancestor's
        // collection that is cleared.
        Object onLoads = getAttribute("OnLoad");
        if(onLoads instanceof Collection) {
            Object [] onLoadArray = ((Collection) onLoads).toArray();
            // doing a single go on the assumption that a Runnable could
            // re-register an onLoad, thus breaking the current for loop.
            ((Collection) onLoads).clear();
            
            for(Object obj : onLoadArray) {
            	try {
		            // RunnableWithData is given the event before it runs. A RuntimeException is
		            // printed, and the next runnable still runs.
		            if(obj instanceof RunnableWithData) {
		                ((RunnableWithData<RebuildEvent>) obj).setEventData(rebuildEvent);
		            }
		            
		            if(obj instanceof Runnable) {
		                ((Runnable) obj).run();
		            }
            	} catch(RuntimeException ex) {
            		// no point in reporting this to the caller, but we do have to deal with it
            		ex.printStackTrace();
            	}
            }
        }
        
        // Called even when there were no onLoads to run.
        onLoadsFinished(rebuildEvent);
    }
    
    /**
     * Passes the event up to each ancestor that extends this class, stopping at the first one that
     * does not. Subclasses override this to react.
     */
    protected void onLoadsFinished(RebuildEvent evt) {
        ISimpleContext parent = getParentContext();
        if(parent instanceof AbstractStyledElementContext<?>) {
            // need to maintain the right generic stuff
            @SuppressWarnings("unchecked")
            AbstractStyledElementContext<E> abstCtx 
                = (AbstractStyledElementContext<E>) parent;
            abstCtx.onLoadsFinished(evt);
        }
    }

    /**
     * Called in the UI thread to refresh the rebuilt component and
     * any controls that need to react.
     * 
     * @param reloadedObj
     * @param evt
     */
    protected abstract void refreshRebuiltComponentInEDT(Object reloadedObj, RebuildEvent evt);
    
    public IExclusionStack getExclusionStack() {
    	return exclusionStack;
    }
    
    /**
     * For each registered handler, restores the part of the info stored under its id; handlers
     * with no matching entry are left alone.
     */
    public void setNonUIPersistentSelection(ISelectionInfo info) {
        if(info == null)
            return;
        
        for(Map.Entry<String, ISelectionPersists> entry : nonUISelectionInfo.entrySet()) {
            String id = entry.getKey();
            ISelectionInfo subInfo = info.get(id);
            if(subInfo != null)
                entry.getValue().restoreSelectionInfo(subInfo);
        }
    }
    
    /**
     * A null persists removes the id; a null id is ignored.
     */
    public void putNonUIPersistentSelection(String id, ISelectionPersists persists) {
        if(persists != null && id != null) {
            nonUISelectionInfo.put(id, persists);
        } else if(id != null) {
            nonUISelectionInfo.remove(id);
        }
    }

    /**
     * Returns null rather than an empty info when no handler produced anything. toClose is passed
     * to each handler unchanged.
     */
    public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose) {
        SimpleSelectionInfo info = new SimpleSelectionInfo();
        boolean valueUsed = false;
        for(Map.Entry<String, ISelectionPersists> entry : nonUISelectionInfo.entrySet()) {
            String id = entry.getKey();
            
            ISelectionInfo subInfo = entry.getValue().persistSelectionInfo(toClose);
            if(subInfo != null) {
                valueUsed = true;
                info.put(id, subInfo);
            }
        }
        
        if(valueUsed)
            return info;
        
        return null;
    }
    
    /**
     * Fires to this context's listeners, then recursively to every subcontext that extends this
     * class, so listeners on descendants hear changes made higher up. PropertyChangeSupport skips
     * the event when old and new values are equal and non-null.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        support.firePropertyChange(propertyName, oldValue, newValue);
        
        if(subContexts != null) {
            for(Object subContext : subContexts.toArray()) {
                if(subContext instanceof AbstractStyledElementContext<?>) {
                    ((AbstractStyledElementContext<?>) subContext).firePropertyChange(propertyName, oldValue, newValue);
                }
            }
        }
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }
    
    public void removePropertyChangeListener(
            PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(
            String propertyName,
            PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);
    }
    
    /**
     * Pending work also includes onLoad runnables that are registered but have not run yet.
     */
    public boolean hasPendingWork() {
    	if(isStillWaitingForLoads()){
    		return true;
    	}
    	Object onLoads = getAttribute("OnLoad");
        if(onLoads instanceof Collection) {
        	if(!((Collection) onLoads).isEmpty()){
        		return true;
        	}
    	}
    	return false;
    }
}
