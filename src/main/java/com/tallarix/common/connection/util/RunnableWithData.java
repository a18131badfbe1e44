package com.tallarix.common.connection.util;

/**
 * A runnable that is handed the data of the event it runs for before it runs.
 *
 * @param <T> the type of the data
 */
public interface RunnableWithData<T> extends Runnable {

	/**
	 * Called before run, so run can use the data of its event.
	 */
	public void setEventData(T data);
}
