/*
 * Opens system.xml and clicks its "system" button directly on the event thread, then checks the
 * two results the script records: one for ini values and one for connections.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/**
 * ogscript.getSystem() from a panel script, through the system the viewer registers.
 */
public class OGScriptSystemTest {

	@Test
	public void systemReadsAndUpdatesIniValuesAndAddsAndRemovesConnections() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "system.xml")) {
			// doClick runs the button's handler while this lambda is still on the event thread.
			// onEdt needs a value to return, hence the null.
			onEdt(() -> {
				((AbstractButton) panel.byId("system")).doClick();
				return null;
			});
			assertEquals("true false {colour.alt=red, shade=blue} blue null red", panel.result("ini"));
			assertEquals("true true true false true", panel.result("connections"));
		}
	}
}
