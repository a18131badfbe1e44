/*
 * A timer driven by a parent timer. init adds it as a task on the parent, so each parent tick
 * calls run(), which sets this timer's value from how far the parent has moved since the child
 * last anchored. The value is clamped between start and stop, and reaching stop stops the timer.
 * Each update builds a TimerEvent and runs this timer's own task queue. Calls with a forced value
 * (resetTimer, setTime, incrementTime) set a new base without needing a parent tick.
 */
package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

public class ChildCountingTimer extends ScriptRunnable implements ICountingTimer
{
	private ICountingTimer parent;
	private volatile boolean running = false;
	private volatile TimerValueFormat simpleValueFormat;
	/**
	 * Base value at the current anchor; run adds or subtracts the parent's elapsed delta from it.
	 */
	private volatile long startingValue = 0;
	/**
	 * Parent value at the anchor; null makes the next tick record a new anchor instead of moving
	 * the value.
	 */
	private volatile Long startingParentValue = null;
	private volatile long currentValue = 0;
	private volatile long startValue = 0;
	private volatile long stopValue = 0;
	
	private String id;
	
	private OGScriptTaskQueue taskQueue = new OGScriptTaskQueue(null);
	private volatile boolean executeInTimerThread = false;
	
	protected ChildCountingTimer(IStyledElementContext context)
	{
		super(context);
	}
	
	public ChildCountingTimer(IStyledElementContext context,
								String id,
								ICountingTimer parent,
								long startValue,
								long stopValue,
								String pattern)
	{
		this(context);
		init(id, parent, startValue, stopValue, pattern);
	}
	
	public void init(String id,
					ICountingTimer parent,
					long startValue,
					long stopValue,
					String pattern)
	{
		this.id = id;
		this.parent = parent;
		this.startValue = startValue;
		this.stopValue = stopValue;
		currentValue = startValue;
		simpleValueFormat = new TimerValueFormat(pattern);				
		if ( parent != null ) {
			parent.addTask(this);
		}
	}
	
	public void syncMilliseconds()
	{
		ICountingTimer parent = getParent();
		if ( parent != null ) {
			Long parentCurrent = parent.getCurrent();
			Long myCurrent = this.getCurrent();

			if ( parentCurrent != null && myCurrent != null) {
				// Aligns the value modulo 1000 with the parent's: for parent 5250 and self 3100
				// the remainders are 250 and 100, so the increment is 150.
				long pRemainder = parentCurrent%1000;
				long mRemainder = myCurrent%1000;
				
				if ( pRemainder != mRemainder )
				{
					incrementTime(pRemainder - mRemainder);
				}				
			}
		}
	}
	
	public IStyledElementContext getContext()
	{
		return oglmlContext;
	}
	
	public String getID()
	{
		return id;
	}
	
	public ICountingTimer getParent()
	{
		return parent;
	}
	
	public void setParent(ICountingTimer parent)
	{
		this.parent = parent;
	}
	
	public void close()
	{
		stopTimer(false);
		if(parent!=null)
		{
			parent.removeTask(this);
		}
	}
	
	public void addTask(ScriptRunnable task)
	{
		taskQueue.addTask(task);
	}
	
	public void removeTask(ScriptRunnable task)
	{
		taskQueue.removeTask(task);
	}
	
	public boolean isRunning()
	{
		// True only when this timer's flag is set, a parent exists and that parent is itself
		// running.
		if ( running && 
			 parent != null &&
			 parent.isRunning())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void startTimer(boolean reset)
	{
		if ( reset ) resetTimer();
		if ( running ) return;
		// Without a reset, a forced run at the current value clears the anchor before running is
		// set, so the first tick after a restart measures from then, not from before the stop.
		if ( !reset) run(null, currentValue);
		running = true;
	}
	
	public void stopTimer(boolean reset)
	{
		if ( !running ) return;
		
		running = false;
	}
	
	public Long getStart() { return startValue; }
	public Long getStop() { return stopValue; }
	
	public void resetTimer()
	{
		run(null, Long.valueOf(startValue));
	}
	
	public Object run()
	{
		// Called when the parent's task queue runs this timer, with the inherited event treated as
		// the tick.
		return run((TimerEvent)event, null);
	}
	
	public Object run(TimerEvent event, Long forcedValue)
	{
		// Ticks are ignored while stopped, but forced runs (null event) still update the value and
		// fire the tasks.
		if ( running == false && event != null )
		{
			return null;
		}
		long oldCurrent = currentValue;
		
		long deltaFromStart = 0;
		
		if ( forcedValue != null )
		{
		    // A forced value becomes the new base and clears the parent anchor.
		    startingValue = forcedValue.longValue(); 
		    deltaFromStart = 0;
		    startingParentValue = null;
		}
		else if ( startingParentValue == null )
		{
			deltaFromStart = 0;
			// The first tick after an anchor reset only records the parent value, so the value
			// does not move.
			startingParentValue = event.getCurrentValue();
		}
		else
		{
			deltaFromStart = event.getCurrentValue() - startingParentValue.longValue();
			if ( event.getPeriod() > 1 )
			{
				// Rounds the delta to the nearest whole period. For period 1000 and delta 2600,
				// the 600 left over is dropped to give 2000, and because 600 > 500 one period is
				// added back, giving 3000.
				long leftover = deltaFromStart % event.getPeriod();
				if ( leftover != 0 )
				{
					deltaFromStart -= leftover;
					
					if ( Math.abs(leftover) > (double)event.getPeriod()/2.0 )
					{
						if ( leftover < 0 )
						{
							deltaFromStart -= event.getPeriod();
						}
						else
						{
							deltaFromStart += event.getPeriod();
						}
					}
				}
			}
		}
		
		// A parent with start above stop counts down, so its delta is negative; flipping it keeps
		// the child moving forward as parent time passes.
		if ( parent.getStart() == null || parent.getStop() == null 
				|| parent.getStart() < parent.getStop() )
		{
			// forward
		}
		else
		{
			deltaFromStart *= -1;
		}
		
		if ( startValue <= stopValue )
		{
		    currentValue = startingValue + deltaFromStart;
		}
		else
		{
		    currentValue = startingValue - deltaFromStart;
		}
		
		// Fix current value if hitting start or stop
		boolean lastTick = false;
		
		if ( startValue <= stopValue )
		{
	        // Falling below start pins the value and re-anchors at the parent's current value, so
	        // counting resumes from start without first making up the overshoot.
	        if ( currentValue < startValue )
	        {
	            currentValue = startValue;
	            startingParentValue = event != null ? event.getCurrentValue() : null;
	        }
	        else if ( startValue != stopValue && currentValue > stopValue )
	        {
	            currentValue = stopValue;
	            lastTick = true;
	        }
		}
	    else
	    {
	        if ( currentValue > startValue )
	        {
	            currentValue = startValue;
	            startingParentValue = event != null ? event.getCurrentValue() : null;
	        }
	        else if ( currentValue < stopValue )
	        {
	            currentValue = stopValue;
	            lastTick = true;
	        }
	    }
		
		// The event's delta is the change made by this call; tick time and period come from the
		// parent event, or from the system clock and 1 for a forced run.
		event = new TimerEvent(this, event != null ? event.getTickTime() : System.currentTimeMillis(),
								currentValue,
								currentValue - oldCurrent,
								simpleValueFormat.format(currentValue), lastTick, event != null ? event.getPeriod() : 1);

		if ( lastTick )
		{
			// Stopping here makes later ticks return early, yet the tasks below still receive this
			// final event with lastTick set.
			stopTimer(false);
		}
		
		taskQueue.executeTasks(getContext(), event, isExecuteTasksInTimerThread());
		
		return null;
	}
	
	public void setStart(Long start)
	{
		// A null bound becomes 0; the current value is not re-clamped until the next run.
		startValue = start != null ? start.longValue() : 0;
	}
	
	public void setStop(Long stop)
	{
		stopValue = stop != null ? stop.longValue() : 0;
	}
	
	public void setTime(Long time)
	{
		if ( isRunning() )
		{
			// While running: stop, force the new value, then restart; the restart forces the same
			// value again, so the tasks run twice.
			stopTimer(false);
			run(null, Long.valueOf(time != null ? time.longValue() : 0));
			startTimer(false);
		}
		else
		{
			// A null time counts as 0 here too, as it does while running.
			run(null, Long.valueOf(time != null ? time.longValue() : 0));
		}
	}
	
	public void incrementTime(long delta)
	{
		if ( isRunning() )
		{
			stopTimer(false);
			// For example, current 4000 with delta -500 forces 3500, and the clamp in run still
			// keeps the result within start and stop.
			run(null, Long.valueOf(currentValue + delta));
			startTimer(false);
		}
		else
		{
			run(null, Long.valueOf(currentValue + delta));
		}
	}
	
	public void setPattern(String pattern)
	{
		this.simpleValueFormat = new TimerValueFormat(pattern);
	}
	
	public TimerValueFormat getFormat()
	{
		return this.simpleValueFormat;
	}
	
	public Long getCurrent()
	{
		return Long.valueOf(currentValue);
	}
	
	public boolean isExecuteTasksInTimerThread() {
		return executeInTimerThread;
	}

	public void setExecuteTasksInTimerThread(boolean state) {
		executeInTimerThread = state;
	}
	
	public void setThisObj(Object thisObj) {
		taskQueue.setThisObj(thisObj);
	}
}
