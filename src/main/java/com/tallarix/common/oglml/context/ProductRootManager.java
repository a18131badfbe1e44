/*
 * Tracks product-root contexts by context type and offers static helpers that relate roots to
 * positions in the context tree. A manager instance stores roots in per-type, insertion-ordered
 * sets. Each registration adds a cleanup hook to the root, so closing the root unregisters it. The
 * static helpers take the candidate roots a context reports and keep those on its ancestor chain
 * (getRootsAbove) or beneath it (getRootsBelow). getMissingContexts uses getRootsAbove to list the
 * roots above a source that the destination's ancestry lacks, matching them by primary identifier.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

public class ProductRootManager<T>
{
	@SuppressWarnings("unchecked")
	public static final <E> IProductRootContext<E>[] getMissingContexts(IStyledElementContext<E> destination, ISimpleContext source)
	{
		if (destination == null || source == null) return null;

		IProductRootContext<E>[] requiredRoots = getRootsAbove((IStyledElementContext<E>)source, null, true, true);

		if (requiredRoots != null)
		{
			Collection<IProductRootContext<E>> missingRequired = new LinkedList<IProductRootContext<E>>();

			for(IProductRootContext<E> required : requiredRoots)
			{
				// maxOneEntryPerType keeps only the nearest destination-side root of the required
				// type, so a farther root with the matching id is not considered.
				IProductRootContext<E>[] currentRoots = getRootsAbove(destination, required.getContextType(), true, true);

				String requiredID = required.getPrimaryIdentifier();
				
				if (currentRoots != null)
				{
					boolean found = false;

					for(IProductRootContext<E> currentRoot : currentRoots)
					{
						if (currentRoot != null)
						{
							if (requiredID == null && currentRoot.getPrimaryIdentifier() == null)
							{
								found = true;
								break;
							} else
							if (requiredID != null && requiredID.equals(currentRoot.getPrimaryIdentifier()))
							{
								found = true;
								break;
							}
						}
					}
					if (!found) missingRequired.add(required);
				} else
				{
					missingRequired.add(required);
				}
			}
			
			if (!missingRequired.isEmpty())
			{
				return missingRequired.toArray(new IProductRootContext[missingRequired.size()]);
			}
			
			return null;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static final <E> IProductRootContext<E>[] getRootsAbove(IStyledElementContext<E> startingPoint, String contextType, boolean inclusive, boolean maxOneEntryPerType)
	{
		if (startingPoint == null) return null;
		
		IProductRootContext<E>[] roots = startingPoint.getProductRoots(contextType);
		
		if (roots == null) return null;

		Collection<String> foundTypes = new LinkedList<String>();
		Collection<IProductRootContext<E>> retCol = new LinkedList<IProductRootContext<E>>();

		IStyledElementContext<E> check = startingPoint;
		
		if (!inclusive)
		{
			check = check.getParentContext();
		}
		
		while (check != null)
		{
			for(IProductRootContext<E> root: roots)
			{
				if (root == check)
				{
					if (!maxOneEntryPerType || !foundTypes.contains(root.getContextType()))
					{
						retCol.add(root);
						foundTypes.add(root.getContextType());
					}
				}
			}
			
			check = check.getParentContext();
		}
		

		return retCol.toArray(new IProductRootContext[retCol.size()]);
	}

	@SuppressWarnings("unchecked")
	public static <E> IProductRootContext<E>[] getRootsBelow(IStyledElementContext<E> ctx, String contextType, boolean inclusive)
	{
		if (ctx == null) return null;
		
		IProductRootContext<E>[] roots = ctx.getProductRoots(contextType);
		
		if (roots == null) return null;
		
		Collection<IProductRootContext<E>> retCol = new ArrayList<IProductRootContext<E>>();
		
		for (IProductRootContext<E> potentialRoot : roots)
		{
			if (inclusive && potentialRoot == ctx)
			{
				retCol.add(potentialRoot);
			} else
			{
				IStyledElementContext<E> check = potentialRoot;
				
				while(check != null && check != ctx)
				{
					check = check.getParentContext();
				}
				
				// The potentialRoot != ctx test drops ctx itself in the non-inclusive case, since
				// its own chain starts at ctx.
				if (check != null && potentialRoot != ctx) retCol.add(potentialRoot);
			}
		}
		
		return retCol.toArray((IProductRootContext<E>[])new IProductRootContext[retCol.size()]);
	}

	/**
	 * Per-type LinkedHashSets ignore duplicate registrations and keep registration order.
	 */
	private Map<String,Collection<IProductRootContext<T>>> theMap = new HashMap<String, Collection<IProductRootContext<T>>>();
	
	public String[] getActiveContextTypes()
	{
		return theMap.keySet().toArray(new String[theMap.size()]);
	}

	@SuppressWarnings("unchecked")
	public IProductRootContext<T>[] getProductRoots(String contextType)
	{
		if (theMap != null)
		{
			if (contextType == null)
			{
				Collection<IProductRootContext<T>> allCol = new ArrayList<IProductRootContext<T>>();
				
				for (Collection<IProductRootContext<T>> col: theMap.values())
				{
					allCol.addAll(col);
				}
				
				return allCol.toArray(new IProductRootContext[allCol.size()]);
			}
			final Collection<IProductRootContext<T>> col = theMap.get(contextType);
			if (col != null)
			{
				return col.toArray(new IProductRootContext[col.size()]);
			}
		}
		return null;
	}

	/**
	 * Closed contexts are ignored. The cleanup hook is added only when the set actually grew, so
	 * registering the same root twice adds one hook.
	 */
	public void registerContextRoot(final String contextType, final IProductRootContext<T> context)
	{
		if (context.isClosed()) return;
		
		Collection<IProductRootContext<T>> col = theMap.get(contextType);
		
		if (col == null)
		{
			col = new LinkedHashSet<IProductRootContext<T>>();
			theMap.put(contextType, col);
		}
		
		if (col.add(context))
		{
			context.addElementToCleanUp(new IMustBeClosed()
			{
				@Override
				public void close()
				{
					ProductRootManager.this.unregisterContextRoot(contextType, context);
				}
			});
		}
	}
	
	public void unregisterContextRoot(String contextType, IProductRootContext<T> context)
	{
		Collection<IProductRootContext<T>> col = theMap.get(contextType);
		
		if (col == null) return;
		
		col.remove(context);
		
		// Dropping the emptied set keeps getActiveContextTypes limited to types that still have
		// roots.
		if (col.isEmpty()) theMap.remove(contextType);
	}
}
