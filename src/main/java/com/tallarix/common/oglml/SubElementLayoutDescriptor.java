/*
 * Views one element of another XML layout descriptor. The no-argument getLayoutElement asks the
 * wrapped descriptor for the stored element id, while the one-argument form forwards any id
 * unchanged. With elementID null, the no-argument form passes null, which IXMLLayoutDescriptor
 * documents as equal to its own no-argument form.
 */
package com.tallarix.common.oglml;

import org.w3c.dom.Element;

public class SubElementLayoutDescriptor implements IXMLLayoutDescriptor {
private String elementID = null;
private IXMLLayoutDescriptor descriptor;
public SubElementLayoutDescriptor(String elementID, IXMLLayoutDescriptor descriptor) {
	super();
	this.elementID = elementID;
	this.descriptor = descriptor;
	}
@Override
public int getType() {
	// Reports TYPE_XML without consulting the wrapped descriptor.
	return ILayoutDescriptor.TYPE_XML;
	}
public Element getLayoutElement() {
	return getLayoutElement(elementID);
	}

public Element getLayoutElement(String elementID) {
	Element element = descriptor.getLayoutElement(elementID);
	return element;
	}
}
