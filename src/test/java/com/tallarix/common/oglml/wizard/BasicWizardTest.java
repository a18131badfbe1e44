/*
 * Builds a two-page wizard from the basic model, pages and controller, then drives the controller
 * through next, previous, a direct page jump, finish and cancel. Along the way it checks the
 * model's current page, progress and finish state. A listener records each event's type with the
 * page that is current when the event fires, so the final list checks both the events and their
 * order.
 */
package com.tallarix.common.oglml.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * A wizard that a caller puts together from the basic model, pages and controller.
 */
public class BasicWizardTest {

	@Test
	public void controllerMovesThroughThePagesAndTellsItsListeners() {
		BasicWizardModel model = new BasicWizardModel();
		model.addPage(new BasicWizardPage("Source", null, null, new JLabel("source"), "Pick a source"));
		model.addPage(new BasicWizardPage("Target", "Help", "Pick where it goes", new JLabel("target"), "Pick a target"));
		BasicWizardController controller = new BasicWizardController(model);
		List<String> events = new ArrayList<String>();
		controller.addEventListener(e -> events.add(e.getEventType() + " " + model.getCurrentPage().getPageTitle()));

		assertFalse(model.canFinish());
		controller.performNext();
		assertEquals("Target", model.getCurrentPage().getPageTitle());
		assertEquals(2, model.getCurrentProgress());
		assertTrue(model.canFinish());
		// The expected events show that Next on the last page stays on Target but still sends a
		// page update.
		controller.performNext();
		controller.performPrevious();
		assertEquals("Source", model.getCurrentPage().getPageTitle());
		// Index 1 selects the second page, so this lands on Target, which is counted from zero.
		controller.requestPageChange(1);
		controller.performFinish();
		controller.performCancel();

		assertEquals(List.of("PAGE_UPDATE Target", "PAGE_UPDATE Target", "PAGE_UPDATE Source", "PAGE_UPDATE Target",
				"FINISH Target", "CANCEL Target"), events);
	}
}
