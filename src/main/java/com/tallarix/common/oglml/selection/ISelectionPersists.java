package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.util.Collection;

/**
 * Objects whose selection can be captured as an ISelectionInfo and later restored from one.
 */
public interface ISelectionPersists {
	/**
	 *  Get the persistence unique ID for this object. 
	 * This is used for persisting selection, so must use String!
	 */
	public String getID();
	
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> closeables);
	
	public boolean restoreSelectionInfo(ISelectionInfo info);

}
