/*
 * Stack of ExclusionInfo entries in which only the top entry answers isExcluded. Entries below are
 * reached only through the top entry's own parent chain.
 */
package com.tallarix.common.oglml.context;

import java.util.Stack;

import org.w3c.dom.Element;

public class DefaultExclusionStack implements IExclusionStack
{
	private Stack<ExclusionInfo> info = new Stack<ExclusionInfo>();
	
	@Override
	public void push(ExclusionInfo elem)
	{
		info.push(elem);
	}
	
	public int getSize()
	{
		return info.size();
	}
	
	@Override
	public boolean isExcluded(Element element)
	{
		if (!info.isEmpty())
		{
			ExclusionInfo myInfo = info.peek();
			
			if (myInfo != null)
			{	
				return myInfo.isExcluded(element);
			}
		}
		
		return false;
	}

	@Override
	public ExclusionInfo peek()
	{
		if (!info.isEmpty())
		{
			return info.peek();
		}
		
		return null;
	}

	@Override
	public ExclusionInfo pop()
	{
		// Unlike peek, popping an empty stack throws EmptyStackException.
		return info.pop();
	}
}
