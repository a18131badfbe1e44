/*
 * Dispatches saving and restoring of view state across a component tree. For each component it
 * first defers to one that implements ISelectionPersists, then to the first registered factory
 * whose handles() matches, and otherwise walks a container's children. Children are keyed by their
 * own ID, their name, or their class name plus an occurrence counter, and restore recomputes the
 * same keys, so it finds state only when children come in the same order. The per-type factories
 * call back into the shared instance for nested children.
 */
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.utils.ContextComponentUtils;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JTabbedPane;

public class SelectionInfoFactory implements ISelectionInfoFactory {

  private static SelectionInfoFactory fact = null;

  /**
   * Created on first call and shared with the per-type factories for their recursion.
   */
  public static SelectionInfoFactory getDefault() {
    if (fact == null) {
      fact = new SelectionInfoFactory();
    }
    return fact;
  }

  /**
   * Checked in insertion order; the first factory whose handles() matches wins.
   */
  private Collection<ISelectionInfoFactory> factories = new LinkedList<ISelectionInfoFactory>();

  public SelectionInfoFactory() {
    factories.add(new ScrollPaneSelInfo());
    factories.add(new TabbedPaneSelInfo());
    factories.add(new SplitPaneSelInfo());
  }

  /**
   * Returns true only if at least one child produced info. Example: two unnamed JPanels get
   * counters 0 and 1 and keys "--NO ID COMP--0javax.swing.JPanel" and "--NO ID
   * COMP--1javax.swing.JPanel".
   */
  public boolean persistChildInfos(Component[] comps, ISelectionInfo info, Collection<IMustBeClosed> collectionToClose) {
    if (comps == null) {
      return false;
    }
    Map<String, Integer> typeMap = null;
    boolean anythingAdded = false;
    for (int i = 0; i < comps.length; i++) {
      Component childComp = comps[i];
      if (childComp == null) {
        continue;
      }
      String id = null;
      if (childComp instanceof ISelectionPersists) {
        id = ((ISelectionPersists)childComp).getID();
      }
      else if (childComp.getName() != null && !childComp.getName().isEmpty()) {
        id = "--NO ID COMP--" + childComp.getName();
      }
      // Counters are per class and per call, so a key depends on the child's position among
      // siblings of the same class.
      if (id == null) {
        if (typeMap == null) {
          typeMap = new HashMap<String, Integer>();
        }
        String clazz = childComp.getClass().getName();
        Integer value = typeMap.get(clazz);
        if (value == null) {
          value = 0;
        }
        else {
          value += 1;
        }
        typeMap.put(clazz, value);
        id = "--NO ID COMP--" + value + clazz;
      }
      // Dispatch goes through the shared default instance, not necessarily this one.
      ISelectionInfo childInfo = SelectionInfoFactory.getDefault().persistSelectionInfo(childComp, collectionToClose);
      if (childInfo != null) {
        anythingAdded = true;
        info.put(id, childInfo);
      }
    }
    return anythingAdded;
  }

  /**
   * Keys must be derived exactly as in persistChildInfos. Because returnVal starts true and is
   * only ORed, this returns true whenever info and comps are non-null.
   */
  public boolean restoreChildInfos(Component[] comps, ISelectionInfo info) {
    if (info == null || comps == null) {
      return false;
    }
    boolean returnVal = true;
    Map<String, Integer> typeMap = null;
    for (int i = 0; i < comps.length; i++) {
      Component childComp = comps[i];
      if (childComp == null) {
        continue;
      }
      String id = null;
      if (childComp instanceof ISelectionPersists) {
        id = ((ISelectionPersists)childComp).getID();
      }
      else if (childComp.getName() != null && !childComp.getName().isEmpty()) {
        id = "--NO ID COMP--" + childComp.getName();
      }
      if (id == null) {
        if (typeMap == null) {
          typeMap = new HashMap<String, Integer>();
        }
        String clazz = childComp.getClass().getName();
        Integer value = typeMap.get(clazz);
        if (value == null) {
          value = 0;
        }
        else {
          value += 1;
        }
        typeMap.put(clazz, value);
        id = "--NO ID COMP--" + value + clazz;
      }
      // Children with no saved entry are left as they are.
      ISelectionInfo childInfo = info.get(id);
      if (childInfo != null) {
        returnVal = restoreSelectionInfo(childComp, childInfo) || returnVal;
      }
    }
    return returnVal;
  }

  @Override
  public boolean handles(Component comp) {
    if (comp instanceof ISelectionPersists) {
      return true;
    }
    for (ISelectionInfoFactory fact : factories) {
      if (fact.handles(comp)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public ISelectionInfo persistSelectionInfo(Component comp, Collection<IMustBeClosed> collectionToClose) {
    // With a collection given, the component itself if it must be closed, plus any extra clean-up
    // elements from ContextComponentUtils, are added even when no info results.
    if (collectionToClose != null) {
      if (comp instanceof IMustBeClosed) {
        collectionToClose.add((IMustBeClosed)comp);
      }
    }

    if (collectionToClose != null) {
      Collection<IMustBeClosed> moreToClose = ContextComponentUtils.getExtraElementsToCleanUp(comp);
      if (moreToClose != null) {
        collectionToClose.addAll(moreToClose);
      }
    }
    if (comp instanceof ISelectionPersists) {
      // An exception from a custom persist is printed, and then the factories and the container
      // walk are tried.
      try {
        return ((ISelectionPersists)comp).persistSelectionInfo(collectionToClose);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    for (ISelectionInfoFactory fact : factories) {
      if (fact.handles(comp)) {
        return fact.persistSelectionInfo(comp, collectionToClose);
      }
    }

    if (comp instanceof Container) {
      Component[] comps = ((Container)comp).getComponents();
      // For a tabbed pane the tab contents, in tab order, replace its raw children.
      if (comp instanceof JTabbedPane) {
        JTabbedPane jtp = (JTabbedPane)comp;
        comps = new Component[jtp.getTabCount()];
        for (int i = 0; i < comps.length; i++) {
          comps[i] = jtp.getComponentAt(i);
        }
      }
      ISelectionInfo infos = new SimpleSelectionInfo();
      // A container with no child state yields null rather than an empty info.
      if (persistChildInfos(comps, infos, collectionToClose)) {
        return infos;
      }
    }

    return null;
  }

  @Override
  public boolean restoreSelectionInfo(Component comp, ISelectionInfo info) {
    if (info == null) {
      return false;
    }
    if (comp == null) {
      return false;
    }
    // Components that persist themselves also restore themselves, with no fallback to the
    // factories.
    if (comp instanceof ISelectionPersists) {
      return ((ISelectionPersists)comp).restoreSelectionInfo(info);
    }

    for (ISelectionInfoFactory fact : factories) {
      if (fact.handles(comp)) {
        return fact.restoreSelectionInfo(comp, info);
      }
    }

    if (comp instanceof Container) {
      Component[] comps = ((Container)comp).getComponents();
      if (comp instanceof JTabbedPane) {
        JTabbedPane jtp = (JTabbedPane)comp;
        comps = new Component[jtp.getTabCount()];
        for (int i = 0; i < comps.length; i++) {
          comps[i] = jtp.getComponentAt(i);
        }
      }
      return restoreChildInfos(comps, info);
    }

    return false;
  }

}
