/*
 * Linked chain of exclusion rules: an element is excluded if this entry's validator rejects it or
 * any ancestor entry's does. The default validator excludes elements equal, as DOM nodes, to a
 * given element.
 */
package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

public class ExclusionInfo
{
	public interface ExclusionValidator
	{
		public boolean isExcluded(Element element);
	}
	
	private ExclusionInfo parentInfo = null;
	private ExclusionValidator validator = null;
	
	public ExclusionInfo(ExclusionInfo info, Element element)
	{
		parentInfo = info;
		setValidator(getDefaultValidator(element));
	}
	
	/**
	 * Leaves the validator null, so until setValidator is called this entry only defers to its
	 * parent.
	 */
	public ExclusionInfo(ExclusionInfo info)
	{
		parentInfo = info;
	}
	
	public boolean isExcluded(Element element)
	{
		if (validator != null && validator.isExcluded(element)) return true;
		
		if (parentInfo == null) return false;
		
		return parentInfo.isExcluded(element);
	}

	public ExclusionValidator getValidator()
	{
		return validator;
	}

	public void setValidator(ExclusionValidator validator)
	{
		this.validator = validator;
	}
	
	public static ExclusionValidator getDefaultValidator(final Element element)
	{
		return new ExclusionValidator()
		{
			
			@Override
			public boolean isExcluded(Element checkElement)
			{
				// isEqualNode compares structure and content rather than identity, so an equal
				// copy elsewhere in the document also counts as excluded.
				if (element.isEqualNode(checkElement)) return true;
				
				return false;
			}
		};
	}
}
