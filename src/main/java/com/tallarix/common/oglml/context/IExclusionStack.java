/*
 * Stack of ExclusionInfo entries queried by isExcluded; DefaultExclusionStack implements it.
 */
package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

public interface IExclusionStack
{
	public boolean isExcluded(Element element);
	public ExclusionInfo pop();
	public ExclusionInfo peek();
	public void push(ExclusionInfo elem);
}
