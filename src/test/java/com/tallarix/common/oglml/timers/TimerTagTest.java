/*
 * Opens timer-tag.xml and watches three timers through their labels and the panel.objects scope. A
 * count down must stop at "00:00 done", a clock label must show the current time of day, and a
 * counter waits until a button starts it and stops when another button is pressed. The timers are
 * looked up in the ContextTimerManager of the context stored on the "down" label. The clock is
 * checked once more after the panel closes, to show that closing stops its timers.
 */
package com.tallarix.common.oglml.timers;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.time.Duration;
import java.time.LocalTime;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The timer and timertask tags: a count down and a clock bound to labels, and a timer started and
 * stopped by buttons whose task is declared outside it.
 */
public class TimerTagTest {

	private static String text(PanelFixture panel, String id) throws Exception {
		// Label text is read on the event dispatch thread, where Swing state is meant to be read.
		return onEdt(() -> ((JLabel) panel.byId(id)).getText());
	}

	@Test
	public void countdownClockAndStartedTimerRunTheirTasks() throws Exception {
		// Declared outside the try so the clock can still be checked after the panel has closed.
		ICountingTimer countdown, clock;
		try (PanelFixture panel = PanelFixture.open(getClass(), "timer-tag.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			// the timers live in the context the tags were built in, as the labels beside them
			ContextTimerManager timers = ContextTimerManager.getForContext(
					(IStyledElementContext<?>) ((JComponent) panel.byId("down")).getClientProperty("populatedContext"), false);
			countdown = timers.getTimer("countdown");
			clock = timers.getTimer("wallclock");

			waitFor(() -> "00:00 done".equals(((JLabel) panel.byId("down")).getText()));
			assertFalse(countdown.isRunning(), "the count down stops at its stop value");

			waitFor(() -> ((JLabel) panel.byId("clock")).getText().matches("\\d\\d:\\d\\d:\\d\\d"));
			long apart = Math.abs(Duration.between(LocalTime.parse(text(panel, "clock")), LocalTime.now()).getSeconds());
			// The 86398 bound accepts a read that straddles midnight: a label at 23:59:59 compared
			// with now at 00:00:00 gives -86399 seconds, which has an absolute value of 86399.
			assertTrue(apart <= 2 || apart >= 86398, "the clock shows the time of day: " + text(panel, "clock"));

			assertNull(root.getNamedScopeAttribute("panel.objects", "count"), "autostart=\"false\" waits to be started");
			panel.press("start");
			// The instanceof check also covers the null that "count" holds until the started timer
			// first writes it.
			waitFor(() -> root.getNamedScopeAttribute("panel.objects", "count") instanceof Number
					&& ((Number) root.getNamedScopeAttribute("panel.objects", "count")).longValue() >= 100);
			ICountingTimer counter = timers.getTimer("counter");
			assertTrue(counter.isRunning());
			panel.press("stop");
			// Waits for the stop instead of asserting at once, since the stop is observed only by
			// polling.
			waitFor(() -> !counter.isRunning());
			assertTrue(clock.isRunning());
		}
		assertFalse(clock.isRunning(), "closing the panel stops its timers");
	}
}
