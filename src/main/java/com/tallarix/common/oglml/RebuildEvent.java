/*
 * Change event passed to IReloadableContainer.rebuild.
 */
package com.tallarix.common.oglml;

import javax.swing.event.ChangeEvent;

public class RebuildEvent extends ChangeEvent {
	private static final long serialVersionUID = -5025990312883995468L;

	public RebuildEvent(Object source) {
		// EventObject throws IllegalArgumentException on a null source, so null is swapped for a
		// fresh placeholder Object and getSource() never returns null.
		super(source != null ? source : new Object());
		}
	}
