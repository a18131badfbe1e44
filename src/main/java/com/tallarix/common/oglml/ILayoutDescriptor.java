package com.tallarix.common.oglml;

/**
 * Defines an interface to be used to describe the layout of OGLML
 * components.  It is extended for XML based documents.
 * 
 * 
 *
 */
public interface ILayoutDescriptor {
/**
 * A TYPE_NONE descriptor carries no layout content at all.
 */
public static final int TYPE_NONE = 0;
public static final int TYPE_XML = 1;

public int getType();
}
