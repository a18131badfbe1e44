package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/** Interface for the low-level factory (actual creation of a styled element) - can return 0..n elements
 *  
 *
 * @param <E> the element class
 */
public interface IStyledElementFactory<E> {
	/** Get a styled element based on the XML and current context
	 * 
	 * @param element The XML element
	 * @param context The current context for the invocation
	 * @return the styled element(s) result
	 */
	public E[] getStyledElement(final Element element, IStyledElementContext<E> context) throws OGLMLException;
}
