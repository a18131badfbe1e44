/*
 * Contract for saving a component's view state into an ISelectionInfo and restoring it onto a
 * component that handles() accepts.
 */
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Component;
import java.util.Collection;

public interface ISelectionInfoFactory {
  
  boolean handles(Component comp);
  
  ISelectionInfo persistSelectionInfo(Component comp, Collection<IMustBeClosed> collectionToClose);
  
  boolean restoreSelectionInfo(Component comp, ISelectionInfo info);
}
