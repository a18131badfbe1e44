/*
 * Keeps selection state in two lazily created hash maps, one for values and one for child nodes.
 */
package com.tallarix.common.oglml.selection;

import java.util.HashMap;
import java.util.Map;

public class SimpleSelectionInfo implements ISelectionInfo {
	private Map<String, ISelectionInfo> childInfos;
	private Map<String, Object> values;

	public SimpleSelectionInfo() {
		childInfos = null;
		values = null;
	}
	
	@Override
	public ISelectionInfo get(String ID) {
		if(childInfos!=null && ID!=null)
			return childInfos.get(ID);
		return null;
	}
	@Override
	public void put(String ID, ISelectionInfo info) {
		// Null IDs or entries are ignored, so a null never replaces an earlier entry.
		if(ID==null || info==null) return;
		if(childInfos==null) {
			childInfos = new HashMap<String, ISelectionInfo>();
		}
		childInfos.put(ID, info);
	}
	
	@Override
	public Object getValue(String ID) {
		if(values!=null && ID!=null)
			return values.get(ID);
		return null;
	}
	@Override
	public void putValue(String ID, Object obj) {
		if(ID==null || obj==null) return;
		if(values==null) {
			values = new HashMap<String, Object>();
		}
		values.put(ID, obj);
	}
	
	/**
	 * Returns the live map, or null until something has been put.
	 */
	public Map<String, ISelectionInfo> getAllChildInfos() {
		return childInfos;
	}
	public Map<String, Object> getAllValues() {
		return values;
	}
}
