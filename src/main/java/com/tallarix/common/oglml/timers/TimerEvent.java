package com.tallarix.common.oglml.timers;

import java.util.EventObject;

/**
 * One tick of a timer, handed to the timer's tasks. The source is the timer.
 */
public class TimerEvent extends EventObject
{
	private static final long serialVersionUID = -2830372154637216716L;

	private long tickTime;
	private long currentValue;
	/**
	 * For a set, reset or increment this is the size of the jump, which can be negative or larger
	 * than the period.
	 */
	private long delta;
	private String formattedValue;
	/**
	 * Events from setting or resetting a counting timer carry false.
	 */
	private boolean lastTick;
	/**
	 * The timer's rate as given, which can be 0 for a timer that ticks only once.
	 */
	private long period;

	/**
	 * @param source the timer that ticked
	 * @param tickTime the wall-clock time of the tick, in milliseconds
	 * @param currentValue the timer's value at this tick
	 * @param delta the change of the value since the previous tick
	 * @param formattedValue the value formatted with the timer's pattern
	 * @param lastTick true when the timer reached its stop value and stops with this tick
	 * @param period the time between ticks, in milliseconds
	 */
	public TimerEvent(ICountingTimer source, long tickTime, long currentValue, long delta, String formattedValue,
			boolean lastTick, long period)
	{
		super(source);
		this.tickTime = tickTime;
		this.currentValue = currentValue;
		this.delta = delta;
		this.formattedValue = formattedValue;
		this.lastTick = lastTick;
		this.period = period;
	}

	public long getTickTime()
	{
		return tickTime;
	}

	public long getCurrentValue()
	{
		return currentValue;
	}

	public long getDelta()
	{
		return delta;
	}

	public String getFormattedValue()
	{
		return formattedValue;
	}

	public boolean isLastTick()
	{
		return lastTick;
	}

	public long getPeriod()
	{
		return period;
	}
}
