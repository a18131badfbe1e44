package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/**
 * Timers, background work and GPI triggers of the ogscript object, called from the buttons of a
 * panel.
 */
public class OGScriptAsyncTest {

	private static void press(PanelFixture panel, String id) throws Exception {
		onEdt(() -> {
			((AbstractButton) panel.byId(id)).doClick();
			return null;
		});
	}

	/** Waits for a value the panel's script stored with ogscript.putObject. */
	private static String result(PanelFixture panel, String key) throws Exception {
		waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key) != null);
		return onEdt(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key).toString());
	}

	@Test
	public void timersRepeatRunOnceAfterTheirDelayAndStopWhenCancelled() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "async.xml")) {
			press(panel, "timers");
			assertEquals("true true false", result(panel, "timers"));
			assertEquals("false", result(panel, "background"));
			assertEquals("true false 3 false", result(panel, "once"));
		}
	}

	@Test
	public void asyncExecAndExecutorThreadsPassWorkLocksAndReleases() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "async.xml")) {
			press(panel, "async");
			// on the Swing thread: the executor is found by id, gives no work and pause is refused
			assertEquals("true null false", result(panel, "async"));
			assertEquals("ab true true true", result(panel, "worker"));
			assertEquals("false true true", result(panel, "releaser"));
		}
	}

	@Test
	public void gpiTriggersReachTheirListenersLocallyAndGloballyUntilRemoved() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "async.xml")) {
			press(panel, "gpi");
			assertEquals("false, all t1=on, t1=on, all t2=null, t2=null, removed true true false, t2=end", result(panel, "gpi"));
		}
	}
}
