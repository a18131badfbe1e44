package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;


import org.junit.jupiter.api.Test;

/**
 * Timers, background work and GPI triggers of the ogscript object, called from the buttons of a
 * panel.
 */
public class OGScriptAsyncTest {

	@Test
	public void timersRepeatRunOnceAfterTheirDelayAndStopWhenCancelled() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "async.xml")) {
			// Each button stores its results as strings, which result reads back after the press.
			panel.press("timers");
			assertEquals("true true false", panel.result("timers"));
			// The background value is compared separately from the timers.
			assertEquals("false", panel.result("background"));
			assertEquals("true false 3 false", panel.result("once"));
		}
	}

	@Test
	public void asyncExecAndExecutorThreadsPassWorkLocksAndReleases() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "async.xml")) {
			panel.press("async");
			// on the Swing thread: the executor is found by id, gives no work and pause is refused
			assertEquals("true null false", panel.result("async"));
			assertEquals("ab true true true", panel.result("worker"));
			assertEquals("false true true", panel.result("releaser"));
		}
	}

	@Test
	public void gpiTriggersReachTheirListenersLocallyAndGloballyUntilRemoved() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "async.xml")) {
			panel.press("gpi");
			// The expected text lists the listener calls in order, including after removal.
			assertEquals("false, all t1=on, t1=on, all t2=null, t2=null, removed true true false, t2=end", panel.result("gpi"));
		}
	}
}
