/*
 * Keeps the timers for one element context and links managers into a tree that follows the context
 * hierarchy. Each manager's timer map is built over its parent manager's map. Creation and
 * replacement check the local entries, while lookups by id use get. A manager is stored as a local
 * context attribute and created on first request. Closing a manager closes its child managers and
 * then its timers. A static helper separately builds a display tree from the timer elements of a
 * document.
 */
package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContextTimerManager implements IMustBeClosed
{
	public static final String KEY_TIMER_MANAGER = "TimerManager";
	
	public static SimpleTreeNode initTree(Element rootElement)
	{
		// Node names are timer ids, or "Unknown : n" for a timer that has no id but does have a
		// parent node.
		SimpleTreeNode root = new SimpleTreeNode(null, "Root", null);
		collectTimers(rootElement, root, new HashMap<String, SimpleTreeNode>());
		return root;
	}
	
	protected static void collectTimers(Element searchRoot, SimpleTreeNode root, Map<String, SimpleTreeNode> map)
	{
		if ( searchRoot == null )
		{
			return;
		}
		if ( searchRoot.getTagName().equals("timer") )
		{
			SimpleTreeNode parent = root;
			// A source attribute nests the node under the node recorded for that id. If the source
			// is not known, the timer gets a node under the root only if it has its own id.
			if ( searchRoot.hasAttribute("source") )
			{
				String source = searchRoot.getAttribute("source");
				parent = map.get(source);
			}
			String id = null;
			if ( searchRoot.hasAttribute("id") )
			{
				id = searchRoot.getAttribute("id");
			}
			
			SimpleTreeNode myNode = null;
			if ( parent != null )
			{
				myNode = new SimpleTreeNode(parent, id != null ? id : ("Unknown : " + parent.getChildCount()), searchRoot);
			}
			else if ( id != null )
			{
				myNode = new SimpleTreeNode(root, id, searchRoot);
			}
			
			// Later timer elements whose source names this id are placed under this node.
			if ( id != null )
			{
				map.put(id, myNode);
			}
		}
		NodeList nl = searchRoot.getChildNodes();
		if ( nl.getLength() > 0 )
		{
			// One layered map is created for each element that has children and is shared by all
			// of them, so the children's ids go into that layer and not into the caller's map.
			map = new HierarchyHashMap<String, SimpleTreeNode>(map, true, true);
		}
		for ( int i = 0; i < nl.getLength(); i++ )
		{
			Node node = nl.item(i);
			if ( node instanceof Element )
			{
				collectTimers((Element)node, root, map);
			}
		}
	}
	
	public static boolean hasAccessibleTimers(IStyledElementContext context)
	{
		// Only looks at managers already stored locally on this context or its ancestors, so it
		// never creates one; it returns true at the first manager holding any timer.
		if ( context == null || context.isClosed() ) {
			return false;
		}
		
		while ( context != null ) {
			Object manager = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_TIMER_MANAGER);
			if ( manager instanceof ContextTimerManager ) {
				ICountingTimer[] timers = ((ContextTimerManager)manager).getAllTimers();
				if ( timers != null && timers.length > 0 ) {
					return true;
				}
			}
			context = context.getParentContext();
		}
	
		return false;
	}
	
	public static ContextTimerManager getForContext(IStyledElementContext context, boolean root)
	{
		if ( context == null || context.isClosed() ) {
			return null;
		}
		
		// With root set, a manager found through the context's normal attribute lookup wins;
		// otherwise the search moves to the topmost context.
		if ( root ) {
			Object manager = context.getAttribute(KEY_TIMER_MANAGER);
			if ( manager instanceof ContextTimerManager )
			{
				return (ContextTimerManager)manager;
			}
			while ( context.getParentContext() != null ) {
				context = context.getParentContext();
			}
		}
		
		Object manager = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_TIMER_MANAGER);
		if ( manager instanceof ContextTimerManager )
		{
			return (ContextTimerManager)manager;
		}
		
		// The constructor asks for the parent context's manager, so missing managers are created
		// up the ancestor chain; storing the result locally lets later calls reuse it.
		manager = new ContextTimerManager(context);
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, KEY_TIMER_MANAGER, manager);
		return (ContextTimerManager)manager;
	}
	
	private IStyledElementContext context;
	private HierarchyHashMap<String, ICountingTimer> timerMap;
	private ContextTimerManager parentContextManager = null;
	private Collection<ContextTimerManager> childManagers = new CopyOnWriteArrayList<ContextTimerManager>();
	
	public ContextTimerManager(IStyledElementContext context)
	{
		// A null parent context makes getForContext return null, so this manager gets a map with
		// no parent and registers with no one.
		parentContextManager = ContextTimerManager.getForContext(context.getParentContext(), false);
		this.context = context;
		this.context.addElementToCleanUp(this);

		if ( parentContextManager != null )
		{
			this.timerMap = new HierarchyHashMap<String, ICountingTimer>(parentContextManager.getTimerMap(), true, true);
			parentContextManager.registerTimerManager(this);
		}
		else {
			this.timerMap = new HierarchyHashMap<String, ICountingTimer>(null, true, true);
		}
	}
	
	public void registerTimer(ICountingTimer timer)
	{
		String id = timer.getID();
		
		// A timer without an id cannot be found by lookup, so it is given to the context for
		// clean-up instead of being mapped.
		if ( id == null || timer == null )
		{
			// this will get closed when context closes
			context.addElementToCleanUp(timer);
		}
		else
		{
			// Replacing an id at this level closes the previous timer unless it is the same
			// object.
			if ( timerMap.containsLocalKey(id) )
			{
				ICountingTimer oldTimer = timerMap.get(id);
				if ( oldTimer != timer )
				{
					(timerMap.get(id)).close();
				}
			}
			timerMap.put(id, timer);
		}
	}
	
	public ICountingTimer createTimer(String id, String parentID, long startValue, long stopValue, String pattern) throws ParseException
	{
		// A local timer with this id is returned unchanged, even if its parent, range or pattern
		// differ from these arguments.
		ICountingTimer existing = timerMap.getLocal(id);		
		if ( existing != null )
		{
			// assume this is in fact the same timer
			return existing;
		}
		
		ICountingTimer parentTimer = timerMap.get(parentID);
		// Without a parent timer nothing is created, and the caller gets null.
		if ( parentTimer == null )
		{
			return null;
		}
		
		ChildCountingTimer newTimer = new ChildCountingTimer(context, id, parentTimer, startValue, stopValue, pattern);
		timerMap.put(id, newTimer);
		
		return newTimer;
	}
	
	public ICountingTimer createTimer(String id, long startValue, long stopValue, long period, String pattern)
	{
		ICountingTimer existing = timerMap.getLocal(id);		
		if ( existing != null )
		{
			// assume this is in fact the same timer
			return existing;
		}
		
		CountingTimer newTimer = new CountingTimer(context, id, startValue, stopValue, period, pattern);
		timerMap.put(id, newTimer);
		
		return newTimer;
	}
	
	public ICountingTimer createTimer(String id, long period, String pattern, boolean clock)
	{
		ICountingTimer existing = timerMap.getLocal(id);		
		if ( existing != null )
		{
			// assume this is in fact the same timer
			return existing;
		}
		
		CountingTimer newTimer = new CountingTimer(context, id, period, pattern, clock);
		timerMap.put(id, newTimer);
		
		return newTimer;
	}
	
	public void destroyTimer(String id)
	{
		// The timer is removed and stopped but not closed, so a child timer stays registered as a
		// task on its parent.
		ICountingTimer existing = timerMap.remove(id);		
		if ( existing == null )
		{
			return;
		}
		existing.stopTimer(false);
	}
	
	public ICountingTimer getTimer(String id)
	{
		ICountingTimer existing = timerMap.get(id);		
		if ( existing != null )
		{
			return existing;
		}
		return null;
	}
	
	protected void registerTimerManager(ContextTimerManager child)
	{
		if ( child != null && childManagers != null )
		{
			childManagers.add(child);
		}
	}
	
	protected void unregisterTimerManager(ContextTimerManager child)
	{
		if ( child != null && childManagers != null )
		{
			childManagers.remove(child);
		}
	}
	
	protected Map<String, ICountingTimer> getTimerMap()
	{
		return timerMap;
	}
	
	public void close()
	{
		if ( childManagers != null ) {
			Collection<ContextTimerManager> col = childManagers;
			// childManagers is cleared before the loop, so each child's unregisterTimerManager
			// call on this manager is skipped, and a repeated close does not close children or
			// unregister again.
			childManagers = null;
			for ( ContextTimerManager manager : col )
			{
				manager.close();
			}
			
			if ( parentContextManager != null )
			{
				parentContextManager.unregisterTimerManager(this);
			}
		}
		
		// Timers are closed only after all child managers have closed, and then the map is
		// emptied.
		for ( Map.Entry<String, ICountingTimer> entry : timerMap.entrySet() ) {
			entry.getValue().close();
		}
		
		timerMap.clear();
		
	}
	
	public ICountingTimer[] getAllTimers()
	{
		Collection<ICountingTimer> values = timerMap.values();
		// Returns a new array, empty when no timers are mapped, which is the case
		// hasAccessibleTimers tests.
		return values.toArray(new ICountingTimer[values.size()]);
	}
	
	public ContextTimerManager[] getChildManagers()
	{
		// Null once close has run, because close drops the child list.
		if ( childManagers == null ) {
			return null;
		}
		return childManagers.toArray(new ContextTimerManager[childManagers.size()]);
	}
}
