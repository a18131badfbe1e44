/*
 * Runs one IPeriodicRunnable on a PeriodicQueueThread backed by a one-thread QueueThread. The
 * value the task returns is the delay in milliseconds before its next run, and -1 ends the
 * repetition.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class PeriodicQueueThreadTest {

	@Test
	public void taskRunsAgainAfterItsDelayAndStopsAtMinusOne() throws Exception {
		PeriodicQueueThread thread = new PeriodicQueueThread(new QueueThread("test", 1, true));
		List<Long> runs = new CopyOnWriteArrayList<Long>();
		List<Boolean> inQueueThread = new CopyOnWriteArrayList<Boolean>();
		CountDownLatch done = new CountDownLatch(3);
		try {
			thread.invokeLater((IPeriodicRunnable) () -> {
				runs.add(System.currentTimeMillis());
				inQueueThread.add(thread.isInQueueThread());
				done.countDown();
				// Runs one and two return 100 and run three returns -1, so three runs are
				// expected, each at least 90 ms after the last.
				return runs.size() < 3 ? 100 : -1;
			}, 0);

			assertTrue(done.await(5, TimeUnit.SECONDS));
			// A fourth run would show up in this extra wait if -1 did not stop the task.
			Thread.sleep(300);
			assertEquals(3, runs.size());
			assertTrue(runs.get(1) - runs.get(0) >= 90);
			assertTrue(runs.get(2) - runs.get(1) >= 90);
			assertEquals(List.of(true, true, true), inQueueThread);
			// The workload is zero once the stopped task is no longer queued.
			assertEquals(0, thread.getWorkLoad());
		} finally {
			thread.close();
		}
	}
}
