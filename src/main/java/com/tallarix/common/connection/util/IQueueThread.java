package com.tallarix.common.connection.util;

/**
 * Runs tasks in order on its own worker thread(s).
 */
public interface IQueueThread {

	/**
	 * Queues a task; it runs after the tasks queued before it have been started.
	 */
	public void invokeLater(Runnable runnable);

	/**
	 * @return true when called from a worker thread of this queue
	 */
	public boolean isInQueueThread();
}
