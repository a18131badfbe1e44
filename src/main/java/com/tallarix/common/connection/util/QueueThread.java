package com.tallarix.common.connection.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link IQueueThread} served by one worker thread, so the tasks run strictly in order. The
 * worker starts when work arrives and ends after it has been idle for the idle time. A task that
 * throws is logged and the worker goes on with the next one.
 */
public class QueueThread implements IQueueThread {
	private static final Logger logger = LoggerFactory.getLogger(QueueThread.class);

	/** Idle time in ms after which a worker of the shorter constructors ends. */
	public static final long DEFAULT_IDLE_TIME = 30000L;

	private final String name;
	private final int priority;
	private final boolean daemon;
	private final long idleTime;

	/** The waiting tasks; also the lock of all the state below. */
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private final Set<Thread> workers = new HashSet<Thread>();
	private boolean closed = false;

	/**
	 * A daemon worker of normal priority.
	 */
	public QueueThread() {
		this("QueueThread", Thread.NORM_PRIORITY, true);
	}

	public QueueThread(String name, int priority, boolean daemon) {
		this(name, priority, daemon, DEFAULT_IDLE_TIME);
	}

	/**
	 * @param name the name of the worker thread
	 * @param priority the worker's thread priority
	 * @param daemon whether the worker is a daemon thread
	 * @param idleTime ms a worker waits for work before it ends; 0 or less to wait until close
	 */
	public QueueThread(String name, int priority, boolean daemon, long idleTime) {
		this.name = name;
		this.priority = priority;
		this.daemon = daemon;
		this.idleTime = idleTime;
	}

	/**
	 * Queues the task, starting the worker when none is running; ignored once closed.
	 */
	@Override
	public void invokeLater(Runnable runnable) {
		synchronized (queue) {
			if (closed)
				return;
			queue.add(runnable);
			// Only the first task starts a worker; later ones wake the waiting worker. The worker
			// joins the set before it starts, so isInQueueThread holds from its first task.
			if (workers.isEmpty()) {
				Thread worker = new Thread(this::work, name);
				worker.setDaemon(daemon);
				worker.setPriority(priority);
				workers.add(worker);
				worker.start();
			} else {
				// notify suffices, as at most one worker is in the set.
				queue.notify();
			}
		}
	}

	@Override
	public boolean isInQueueThread() {
		synchronized (queue) {
			return workers.contains(Thread.currentThread());
		}
	}

	/**
	 * @return the number of tasks waiting for a worker
	 */
	public int getQueueSize() {
		synchronized (queue) {
			return queue.size();
		}
	}

	/**
	 * Drops the waiting tasks and ends the workers once their current task is done.
	 */
	public void close() {
		synchronized (queue) {
			closed = true;
			// A task in progress finishes, then its worker sees closed and ends. Once closed, the
			// queue takes no more tasks.
			queue.clear();
			queue.notifyAll();
		}
	}

	private void work() {
		Runnable task;
		while ((task = nextTask()) != null) {
			try {
				task.run();
			} catch (Throwable t) {
				logger.error("Task failed in " + name, t);
			}
		}
	}

	/**
	 * @return the next task, or null when the worker is to end (closed, idle too long, interrupted);
	 *         an ending worker leaves the worker set under the same lock, so new work starts a new one
	 */
	private Runnable nextTask() {
		synchronized (queue) {
			// The idle time counts from when the worker asks for work; with 30000 a worker that
			// gets nothing for 30 s ends.
			long end = System.currentTimeMillis() + idleTime;
			while (queue.isEmpty() && !closed) {
				// A wait of 0 means no time limit, used when idleTime is 0 or less.
				long wait = 0;
				if (idleTime > 0) {
					wait = end - System.currentTimeMillis();
					if (wait <= 0)
						break;
				}
				try {
					queue.wait(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
			// Closed wins over queued work; an empty queue after a time-out or interrupt also ends
			// the worker.
			if (closed || queue.isEmpty()) {
				// Leaving the set under the lock means an invokeLater right after sees no worker
				// and starts one, so no task is left without a worker.
				workers.remove(Thread.currentThread());
				return null;
			}
			return queue.removeFirst();
		}
	}
}
