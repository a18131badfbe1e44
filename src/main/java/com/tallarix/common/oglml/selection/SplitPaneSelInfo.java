/*
 * Saves and restores a JSplitPane's divider location along with the state of its left and right
 * components. Both sides go through the shared SelectionInfoFactory as a two-element child list,
 * and the divider is stored under "divLocation". The divider is saved or restored only when both
 * sides are present.
 */
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JSplitPane;

public class SplitPaneSelInfo extends AbstractSelectionInfoFactory {

  public SplitPaneSelInfo() {
    super(JSplitPane.class);
  }

  @Override
  public ISelectionInfo persistSelectionInfo(Component comp, Collection<IMustBeClosed> collectionToClose) {
    if (!(comp instanceof JSplitPane)) {
      return null;
    }
    JSplitPane jsp = (JSplitPane)comp;
    SimpleSelectionInfo info = new SimpleSelectionInfo();
    Component [] childComps = new Component[]{
      jsp.getLeftComponent(), jsp.getRightComponent()
    };
    // Either side may be null; persistChildInfos skips null entries.
    SelectionInfoFactory.getDefault().persistChildInfos(childComps, info, collectionToClose);
    if ((childComps[0] != null) && (childComps[1] != null)) {
      info.putValue("divLocation", jsp.getDividerLocation());
    }
    return info;
  }

  @Override
  public boolean restoreSelectionInfo(Component comp, ISelectionInfo info) {
    if (!(comp instanceof JSplitPane)) {
      return false;
    }
    if (info == null) {
      return false;
    }
    JSplitPane jsp = (JSplitPane)comp;
    Component [] childComps = new Component[]{
      jsp.getLeftComponent(), jsp.getRightComponent()
    };
    // The returned flag reflects only the children; the divider is set after them.
    boolean retValue = SelectionInfoFactory.getDefault().restoreChildInfos(childComps, info);
    if ((childComps[0] != null) && (childComps[1] != null)) {
      Integer dividerLocation = (Integer)info.getValue("divLocation");
      if (dividerLocation != null) {
        jsp.setDividerLocation(dividerLocation.intValue());
      }
    }
    return retValue;
  }
}
