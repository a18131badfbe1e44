/*
 * A reloadable container whose content can be replaced or extended with XML given as text or as a
 * DOM Element.
 */
package com.tallarix.common.oglml;

import org.w3c.dom.Element;

public interface IReloadAndChangeContentContainer extends IReloadableContainer {
public boolean setXml(String xml);
public boolean setXml(Element xml);
public boolean append(String xml) throws OGLMLException;
public boolean append(Element xml) throws OGLMLException;
}
