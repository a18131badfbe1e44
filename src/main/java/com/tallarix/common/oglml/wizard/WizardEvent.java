/*
 * Carries an event type, the sending object and an optional payload from a controller to each
 * listener.
 */
package com.tallarix.common.oglml.wizard;

public class WizardEvent {

    public enum EventTypes {
        PAGE_UPDATE, STATE_UPDATE, MESSAGE_UPDATE, BUTTON_STATE_CHANGE, COMPONENT_UPDATE, HELP_UPDATE, PAGE_TITLE, WIZARD_TITLE, FINISH, CANCEL, PROGRESS, REFRESH_ALL,
    };

    private Object source;
    private Object payload;
    private EventTypes type;

    /**
     * With this constructor, source and payload stay null.
     */
    public WizardEvent (EventTypes type) {
        this.type = type;
    }

    /**
     * BasicWizardController passes itself as the source and an empty string as the payload.
     */
    public WizardEvent(EventTypes type, Object source, Object payload) {
        this.type = type;
        this.source = source;
        this.payload = payload;
    }

    public Object getSource() {
        return source;
    }

    public Object getPayload() {
        return payload;
    }

    public EventTypes getEventType() {
        return type;
    }
}
