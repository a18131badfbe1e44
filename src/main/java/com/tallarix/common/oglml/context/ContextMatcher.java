/*
 * Finds product-root contexts of one context type for a given context. It does this either by
 * walking up the parent chain to the nearest matching root, or by scanning the roots that the
 * context reports and comparing ids. A null type passed to the constructor lets any product root
 * match in the parent walk.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.ISimpleContext;

public class ContextMatcher
{
	/**
	 * Passed unchanged to getProductRoots; when null, isMatchingRoot accepts a root of any type.
	 */
	private String contextType;
	
	public ContextMatcher(String contextType)
	{
		this.contextType = contextType;
	}

	public <E> IProductRootContext<E> getRoot(IStyledElementContext<E> ctx, String contextID)
	{
		if (contextID == null) return getNearestRoot(ctx);
		
		IProductRootContext<E>[] productRoots = ctx.getProductRoots(contextType);
		
		for (IProductRootContext<E> root : productRoots)
		{
			if (matches(root, contextID)) return root;
		}

		return null;
	}
	
	/**
	 * Compares against the nearest matching root of context, which is context itself when it
	 * matches the type. The context id is checked first, then the primary identifier.
	 */
	public <E> boolean matches(IProductRootContext<E> context, String contextID)
	{
		if (contextID == null) return false;
		
		IProductRootContext<E> productRoot = getNearestRoot(context);
		
		if (productRoot == null) return false;

		String checkContextID = productRoot.getContextID();

		if (contextID.equals(checkContextID)) return true;

		checkContextID = productRoot.getPrimaryIdentifier();
		
		if (contextID.equals(checkContextID)) return true;

		return false;
	}
	
	@SuppressWarnings("rawtypes")
	protected boolean isMatchingRoot(ISimpleContext context)
	{
		if (context == null) return false;
		if (context instanceof IProductRootContext)
		{
			
			if (contextType == null) return true;
			
			if (!contextType.equals(((IProductRootContext)context).getContextType())) return false;
			
			return true;
		}
		return false;
	}

	public <E> IProductRootContext<E>[] getAllRoots(IStyledElementContext<E> context)
	{
		if (context != null)
		{
			return context.getProductRoots(contextType);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <E> IProductRootContext<E> getNearestRoot(IStyledElementContext<E> context)
	{
		while(context != null && !isMatchingRoot(context))
		{
			context = context.getParentContext();
		}
		
		if (context instanceof IProductRootContext)
		{
			return (IProductRootContext<E>)context;
		}
		
		return null;
	}

	/**
	 * Prefers the context id and falls back to the primary identifier only when the id is null.
	 */
	public <E> String getNearestRootIdentifier(IStyledElementContext<E> context)
	{
		IProductRootContext<E> rootContext = getNearestRoot(context);
		
		if (rootContext != null)
		{
			String contextID = rootContext.getContextID();
			
			if (contextID == null)
			{
				contextID = rootContext.getPrimaryIdentifier();
			}
			
			return contextID;
		}
		
		return null;
	}
	
}
