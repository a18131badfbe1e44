/*
 * Tree of selection state: values and child nodes, each keyed by string ID.
 */
package com.tallarix.common.oglml.selection;

public interface ISelectionInfo {
	public Object getValue(String ID);
	public void putValue(String ID, Object obj);
	
	public ISelectionInfo get(String ID);
	public void put(String ID, ISelectionInfo info);
}
