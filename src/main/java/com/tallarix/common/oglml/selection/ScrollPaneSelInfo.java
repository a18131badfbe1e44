/*
 * Saves and restores a JScrollPane's scroll state together with the state of the components in its
 * viewport. Persisting first stores viewport children through the shared SelectionInfoFactory,
 * then records "viewPosition", "scrollH" and "scrollV". Restoring applies children first, then
 * both scroll bars, then the view position, so the view position takes effect last.
 */
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Component;
import java.awt.Point;
import java.util.Collection;

import javax.swing.JScrollPane;

public class ScrollPaneSelInfo extends AbstractSelectionInfoFactory {

  public ScrollPaneSelInfo() {
    super(JScrollPane.class);
  }

  @Override
  public ISelectionInfo persistSelectionInfo(Component comp, Collection<IMustBeClosed> collectionToClose) {
    if (!(comp instanceof JScrollPane)) {
      return null;
    }
    JScrollPane jsp = (JScrollPane)comp;
    SimpleSelectionInfo info = new SimpleSelectionInfo();
    // The child result is ignored, so info holding only scroll values is still returned.
    SelectionInfoFactory.getDefault().persistChildInfos(jsp.getViewport().getComponents(), info, collectionToClose);
    info.putValue("viewPosition", jsp.getViewport().getViewPosition());
    if (jsp.getHorizontalScrollBar() != null) {
      Integer scrollH = jsp.getHorizontalScrollBar().getValue();
      info.putValue("scrollH", scrollH);
    }
    if (jsp.getVerticalScrollBar() != null) {
      Integer scrollV = jsp.getVerticalScrollBar().getValue();
      info.putValue("scrollV", scrollV);
    }
    return info;
  }

  @Override
  public boolean restoreSelectionInfo(Component comp, ISelectionInfo info) {
    if (!(comp instanceof JScrollPane)) {
      return false;
    }
    if (info == null) {
      return false;
    }
    JScrollPane jsp = (JScrollPane)comp;
    // The returned flag reflects only the children's restore; scroll values are applied
    // regardless.
    boolean retValue = SelectionInfoFactory.getDefault().restoreChildInfos(jsp.getViewport().getComponents(), info);
    if (jsp.getHorizontalScrollBar() != null) {
      Integer scrollH = (Integer)info.getValue("scrollH");
      if (scrollH != null) {
        jsp.getHorizontalScrollBar().setValue(scrollH);
      }
    }
    if (jsp.getVerticalScrollBar() != null) {
      Integer scrollV = (Integer)info.getValue("scrollV");
      if (scrollV != null) {
        jsp.getVerticalScrollBar().setValue(scrollV);
      }
    }
    Point viewPosition = (Point)info.getValue("viewPosition");
    if (viewPosition != null) {
      jsp.getViewport().setViewPosition(viewPosition);
    }
    return retValue;
  }

}
