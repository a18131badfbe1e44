/*
 * Supplies the choices for a given attribute descriptor.
 */
package com.tallarix.common.oglml;

public interface IListProvider {
public String[] getChoices(IAttributeDescriptor attributeDescriptor);
}
