package com.tallarix.common.oglml.smartgpi;

import java.util.EventObject;

/**
 * A fired GPI trigger. The trigger name is the event's source; the state is an optional value sent
 * with it (for example "GPI name:state" over the GPI receiver) and is null when there is none.
 * GPIService hands the event to the listeners of its trigger and scripts receive it as their event.
 */
public class GPIEvent extends EventObject {
	private static final long serialVersionUID = 4188407823456405613L;

	private String state;

	public GPIEvent(String trigger) {
		this(trigger, null);
	}

	public GPIEvent(String trigger, String state) {
		super(trigger);
		// Kept as given, so null means the trigger came without a state.
		this.state = state;
	}

	public String getTrigger() {
		// The cast holds because both constructors take the trigger as a String source.
		return (String) getSource();
	}

	public String getState() {
		return state;
	}
}
