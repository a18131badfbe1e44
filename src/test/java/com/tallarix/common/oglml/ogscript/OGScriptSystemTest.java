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

	private static String result(PanelFixture panel, String key) throws Exception {
		waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key) != null);
		return onEdt(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key).toString());
	}

	@Test
	public void systemReadsAndUpdatesIniValuesAndAddsAndRemovesConnections() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "system.xml")) {
			onEdt(() -> {
				((AbstractButton) panel.byId("system")).doClick();
				return null;
			});
			assertEquals("true false {colour.alt=red, shade=blue} blue null red", result(panel, "ini"));
			assertEquals("true true true false true", result(panel, "connections"));
		}
	}
}
