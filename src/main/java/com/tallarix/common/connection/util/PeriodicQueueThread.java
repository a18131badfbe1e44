package com.tallarix.common.connection.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a {@link QueueThread} at given times. A task that is due (time 0 or past) is queued
 * at once; a later one waits on a shared timer thread and is queued when its time comes. An
 * {@link IPeriodicRunnable} is queued again after the delay it returns.
 */
public class PeriodicQueueThread {
	/** The one timer thread that holds the tasks of all instances until they are due. */
	private static final ScheduledThreadPoolExecutor timer = createTimer();

	private final QueueThread queueThread;
	/** The tasks waiting on the timer. */
	private final Set<Delayed> delayed = ConcurrentHashMap.newKeySet();
	private volatile boolean closed = false;

	public PeriodicQueueThread(QueueThread queueThread) {
		this.queueThread = queueThread;
	}

	/**
	 * Runs the task once at the given time.
	 *
	 * @param when time in ms since the epoch (System.currentTimeMillis()); 0 for now
	 */
	public void invokeLater(Runnable runnable, long when) {
		schedule(runnable, when);
	}

	/**
	 * Runs the task at the given time, then again after each delay it returns until it returns a
	 * negative value.
	 *
	 * @param when time in ms since the epoch (System.currentTimeMillis()); 0 for now
	 */
	public void invokeLater(final IPeriodicRunnable runnable, long when) {
		schedule(new Runnable() {
			@Override
			public void run() {
				// Runs on the queue thread; scheduling this same wrapper again keeps the chain
				// going. A return of 1000 runs it again about 1 s after this run ends.
				long delay = runnable.run();
				if (delay >= 0)
					schedule(this, System.currentTimeMillis() + delay);
			}
		}, when);
	}

	public boolean isInQueueThread() {
		return queueThread.isInQueueThread();
	}

	/**
	 * @return the number of tasks waiting, on the timer or for the worker
	 */
	public int getWorkLoad() {
		// A task being moved from the timer to the worker can briefly be in neither count.
		return delayed.size() + queueThread.getQueueSize();
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Drops the waiting tasks and closes the queue thread.
	 */
	public void close() {
		closed = true;
		// A task that is not cancelled here (its timer entry was not set yet) is dropped when it
		// fires, since it is no longer in the set.
		for (Delayed task : delayed.toArray(new Delayed[0])) {
			delayed.remove(task);
			ScheduledFuture<?> future = task.future;
			if (future != null)
				future.cancel(false);
		}
		queueThread.close();
	}

	private void schedule(Runnable runnable, long when) {
		// After close, new tasks and the reschedules of periodic tasks are dropped.
		if (closed)
			return;
		long delay = when - System.currentTimeMillis();
		// Due tasks skip the timer; a when of 0 gives a large negative delay.
		if (delay <= 0) {
			queueThread.invokeLater(runnable);
			return;
		}
		Delayed task = new Delayed(runnable);
		// Added before scheduling, so a task that fires at once still finds itself in the set. Its
		// future is set afterwards, so close may see null.
		delayed.add(task);
		task.future = timer.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	private static ScheduledThreadPoolExecutor createTimer() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
			Thread thread = new Thread(runnable, "PeriodicQueueThread timer");
			thread.setDaemon(true);
			return thread;
		});
		// Cancelled tasks leave the timer's queue at once instead of waiting there until due.
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}

	/**
	 * A task waiting on the timer; when due it moves to the queue thread unless closed meanwhile.
	 */
	private final class Delayed implements Runnable {
		private final Runnable runnable;
		private volatile ScheduledFuture<?> future;

		Delayed(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			// Only the side that removes the task from the set acts on it, the timer here or
			// close, never both.
			if (delayed.remove(this))
				queueThread.invokeLater(runnable);
		}
	}
}
