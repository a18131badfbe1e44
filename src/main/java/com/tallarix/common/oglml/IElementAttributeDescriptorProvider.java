/*
 * Adds reading and writing an attribute's value as a string on a DOM Element, with an AWT
 * Component as context.
 */
package com.tallarix.common.oglml;

import java.awt.Component;

import org.w3c.dom.Element;

public interface IElementAttributeDescriptorProvider extends IAttributeDescriptorProvider {
public String getValueFor(Element element, Component context, IAttributeDescriptor descriptor);
public void applyValue(Element element, Component context, IAttributeDescriptor descriptor, String value);
}
