package com.tallarix.common.connection.util;

/**
 * A task for a {@link PeriodicQueueThread} that tells when it wants to run again.
 */
@FunctionalInterface
public interface IPeriodicRunnable {

	/**
	 * Does the work.
	 *
	 * @return the delay in ms before the next run, or a negative value (-1) for no further run
	 */
	public long run();
}
