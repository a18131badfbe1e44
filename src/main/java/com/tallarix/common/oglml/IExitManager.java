package com.tallarix.common.oglml;

/**
 * This interface is passed to Components that are loaded within an
 * Applet or an Applications. It allows the Component to interact 
 * with the context and end the Straps session.
 * 
 *
 */
public interface IExitManager {
/**
 * Notification that the Session will be exited.
 * 
 * @return true if the session has been exited (and resources need to be
 * released), false is the session close has been canceled.
 */
public boolean exit();
}
