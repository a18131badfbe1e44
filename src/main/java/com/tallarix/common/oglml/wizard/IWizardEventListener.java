/*
 * Callback through which a controller hands each WizardEvent to its listeners.
 */
package com.tallarix.common.oglml.wizard;

public interface IWizardEventListener {

    public void wizardEvent(WizardEvent event);

}
