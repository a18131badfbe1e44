/*
 * A container that can be rebuilt from a RebuildEvent and can report its parent object. The
 * constants are the client property keys under which related objects are stored.
 */
package com.tallarix.common.oglml;

public interface IReloadableContainer {
public static final String CLIENT_PROPERTY_POPULATED_CONTAINER = "populatedContainer";
public static final String CLIENT_PROPERTY_POPULATED_CONTEXT = "populatedContext";
public static final String CLIENT_PROPERTY_ELEMENT = "XMLElement";
public static final String CLIENT_PROPERTY_REBUILDER = "rebuilder";
public static final String CLIENT_PROPERTY_VIEW_CONTEXT = "ViewContext";
public Object getParentObject();
public boolean rebuild(RebuildEvent event) throws OGLMLException;
}
