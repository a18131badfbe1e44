package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

/**
 * A timer whose value moves while it runs and whose tasks are run with a TimerEvent on every tick.
 * Values are milliseconds. Timers are kept by id in a ContextTimerManager and closed with their
 * context.
 */
public interface ICountingTimer extends IMustBeClosed
{
	/**
	 * The key the timer is kept under in its ContextTimerManager.
	 */
	public String getID();

	/**
	 * Adds a task to run on every tick; the task's event is the TimerEvent of the tick.
	 */
	public void addTask(ScriptRunnable task);

	/**
	 * Removing a task that was never added is expected to change nothing.
	 */
	public void removeTask(ScriptRunnable task);

	/**
	 * @param state true to run the tasks on the timer's own thread, false to hand them to the
	 *        context's UI thread
	 */
	public void setExecuteTasksInTimerThread(boolean state);

	/**
	 * @param reset true to go back to the start value first
	 */
	public void startTimer(boolean reset);

	/**
	 * @param reset true to go back to the start value as well
	 */
	public void stopTimer(boolean reset);

	/**
	 * True from the start until a stop, including any initial delay before the first tick.
	 */
	public boolean isRunning();

	/**
	 * @return the value as of the last tick or the last change
	 */
	public Long getCurrent();

	/**
	 * @return the start value, or null for a timer without one
	 */
	public Long getStart();

	/**
	 * @return the stop value, or null for a timer without one
	 */
	public Long getStop();
}
