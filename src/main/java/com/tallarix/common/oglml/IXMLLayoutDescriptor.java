package com.tallarix.common.oglml;

import org.w3c.dom.Element;

/**
 * Defines a common interface to an XML based description
 * of the layout of a arrangement of OGLML elements.  It
 * allow for access to sub elements of the document via 
 * an Element ID ({@value IOGLMLAttribute#ATTRIB_ID}).
 * 
 * 
 *
 */
public interface IXMLLayoutDescriptor extends ILayoutDescriptor {
/**
 * Returns the element whose id attribute matches elementID.
 */
public Element getLayoutElement(String elementID);

/**
 * This method is equivalent to passing <code>null</code> to 
 * {@link #getLayoutElement(String)}. 
 */
public Element getLayoutElement();
}
