/*
 * Base for counting timers that holds an id, the element context and a queue of script tasks. A
 * subclass calls executeTasks on each tick, which runs the queued tasks with that context and
 * event. A volatile flag decides whether the tasks run in the timer thread.
 */
package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

public abstract class AbstractCountingTimer implements ICountingTimer
{
	private OGScriptTaskQueue taskQueue = new OGScriptTaskQueue(null);
	private String id;
	private IStyledElementContext ctx;
	
	/**
	 * Volatile so that a change made from another thread is seen by the next executeTasks call.
	 */
	private volatile boolean executeInTimerThread = false;

	public AbstractCountingTimer(IStyledElementContext ctx) {
		this.ctx = ctx;
	}
	
	public AbstractCountingTimer(IStyledElementContext ctx, String id)
	{
		this(ctx);
		this.id = id;
	}
	
	public void setID(String id)
	{
		this.id = id;
	}
	
	public String getID()
	{
		return id;
	}
	
	public void addTask(ScriptRunnable task)
	{
		taskQueue.addTask(task);
	}
	
	public void removeTask(ScriptRunnable task)
	{
		taskQueue.removeTask(task);
	}
	
	protected void executeTasks(TimerEvent e)
	{
		taskQueue.executeTasks(ctx, e, isExecuteTasksInTimerThread());
	}

	public boolean isExecuteTasksInTimerThread() {
		return executeInTimerThread;
	}

	public void setExecuteTasksInTimerThread(boolean state) {
		executeInTimerThread = state;
	}
	
	public void setThisObj(Object thisObj) {
		// Hands the object that queued scripts run against to the task queue.
		taskQueue.setThisObj(thisObj);
	}
}
