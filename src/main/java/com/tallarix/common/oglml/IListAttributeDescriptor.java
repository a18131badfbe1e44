/*
 * A descriptor whose values come from an options list, optionally reloadable through a callback.
 */
package com.tallarix.common.oglml;

public interface IListAttributeDescriptor extends IAttributeDescriptor {
public boolean isReloadable();
public void reloadOptions(IListProvider2.ListCallback callback);
public String[] getOptions();
public boolean isReadOnly();
public boolean lowerCase();
}
