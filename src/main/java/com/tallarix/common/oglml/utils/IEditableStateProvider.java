package com.tallarix.common.oglml.utils;

/**
 * 
 * Interface that provides the edit-lock and embedded states of an object.
 *
 */
public interface IEditableStateProvider {
	/**
	 * Edit lock is read-only here, while the embedded state can be both set and read.
	 */
	public boolean isEditLocked();
	public void setEmbedded(boolean embedded);
	public boolean isEmbedded();
}
