/*
 * Adds reloading, where fresh options are reported to a ListCallback.
 */
package com.tallarix.common.oglml;

public interface IListProvider2 extends IListProvider {
public void reloadOptions(ListCallback callback);
public interface ListCallback {
public void listRefreshed(String options[]);
}
}
