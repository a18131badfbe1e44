/*
 * Supplies handles() for selection-info factories by testing whether a component is an instance of
 * the class given at construction.
 */
package com.tallarix.common.oglml.selection;

import java.awt.Component;

public abstract class AbstractSelectionInfoFactory implements ISelectionInfoFactory {

  private Class<?> clazz = null;

  public AbstractSelectionInfoFactory(Class<?> clazz) {
    this.clazz = clazz;
  }

  @Override
  public boolean handles(Component comp) {
    return clazz.isInstance(comp);
  }

}
