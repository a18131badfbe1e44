/*
 * Gives scripts a narrow handle on a ScriptWizardController. Two read-only queries pass straight
 * through to the controller's model. Every notify method builds a WizardEvent of one type, with
 * the controller as its source, and fires it through the controller. The payload is the page
 * index, the text, the progress value, true for finish and cancel, or null where the type carries
 * no data.
 */
package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.oglml.wizard.WizardEvent;

/***
 * Wizard Script Integration
 * <p>
 * Script integration class for scripts (keep methods that are scripts accessible).
 *
 */
public class ScriptWizardScriptIntegration {
	
	private ScriptWizardController controller;

	public ScriptWizardScriptIntegration(ScriptWizardController controller) {
		this.controller = controller;
	}
	
	public int getCurrentPageIndex() {
		return controller.getModel().getCurrentPageIndex();
	}
	
	public boolean isDone() {
		return controller.getModel().isDone();
	}

	/**
	 * The int is boxed into the event payload; it is not checked against the page count.
	 */
	public void notifyPage(int page) {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.PAGE_UPDATE, controller, page));
	}
	
	public void notifyMessage(String message) {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.MESSAGE_UPDATE, controller, message));
	}
	
	public void notifyHelp(String help) {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.HELP_UPDATE, controller, help));
	}
	
	public void notifyPageTitle(String title) {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.PAGE_TITLE, controller, title));
	}
	
	public void notifyWizardTitle(String title) {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.WIZARD_TITLE, controller, title));
	}
	
	public void notifyFinished() {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.FINISH, controller, true));
	}
	
	public void notifyCancelled() {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.CANCEL, controller, true));
	}
	
	/**
	 * Fires exactly the same CANCEL event as notifyCancelled.
	 */
	public void notifyCanceled() {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.CANCEL, controller, true));
	}
	
	public void notifyButtonState() {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.BUTTON_STATE_CHANGE, controller, null));
	}
	
	public void notifyProgress(int progress) {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.PROGRESS, controller, progress));
	}

	public void refreshAll() {
		controller.fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.REFRESH_ALL, controller, null));
	}
	
} // class ScriptWizardScriptIntegration
