/*
 * Accepts a Runnable that implementers tie to closing.
 */
package com.tallarix.common.oglml;

public interface ICloseNotifier {
public void setCloseAction(Runnable action);
}
