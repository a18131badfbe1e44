/*
 * Lists attribute ids and looks up the descriptor for each id.
 */
package com.tallarix.common.oglml;

public interface IAttributeDescriptorProvider {
public String[] getAttributeIDs();
public IAttributeDescriptor getDescriptor(String attributeID);
}
