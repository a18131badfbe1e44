package com.tallarix.common.oglml.smartgpi;

import java.util.EventListener;

/**
 * 
 * This represents an interface for a component that listens for GPI events.
 *
 */
public interface GPIListener extends EventListener {
	/**
	 * Called once per GPI event. The thread depends on the notification thread of the service that
	 * delivers it.
	 */
	public void gpiNotify(GPIEvent e);
}
