package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer that keeps its own time. It runs in one of three ways:
 * <ul>
 * <li>with a start and a stop value it counts from start toward stop, up or down, and stops on the
 * tick that reaches stop (a stop equal to the start never stops it);</li>
 * <li>without them it counts up from 0 with no end, unless a stop is set later;</li>
 * <li>as a clock its value is the local time of day, wrapping at midnight. A clock with a stop
 * stops on the tick that passes that time of day, or, when the stop is an absolute date (see
 * TimerValueFormat.isDateAbsolute), once that date has come.</li>
 * </ul>
 * While running it ticks every rate milliseconds on a thread of its own. Each tick works the value
 * out from the time elapsed since the timer was anchored (started or set), rounded to whole rates,
 * so the value moves in steps of the rate, late ticks do not make it drift, and ticks missed while
 * the thread was held up are skipped. The tasks get the value in a TimerEvent, formatted with the
 * pattern (or as a plain number without one).
 */
public class CountingTimer extends AbstractCountingTimer
{
	private IStyledElementContext context;
	private volatile Long startValue = null;
	private volatile Long stopValue = null;
	private volatile long currentValue = 0;
	private volatile long rate = 0;
	private volatile boolean clock = false;
	private volatile TimerValueFormat format = null;

	/**
	 * The thread ticking this timer; not null while running, which includes waiting out an initial
	 * delay. Guarded by this, as are the two anchor fields.
	 */
	private Timer ticker = null;
	/**
	 * Wall-clock time and value that the elapsed time is counted from.
	 */
	private long anchorTime = 0;
	private long anchorValue = 0;

	/**
	 * Subclasses call one of the init methods afterwards.
	 */
	protected CountingTimer(IStyledElementContext context)
	{
		super(context);
		this.context = context;
	}

	public CountingTimer(IStyledElementContext context, String id, long startValue, long stopValue, long period,
			String pattern)
	{
		this(context);
		init(id, startValue, stopValue, period, pattern);
	}

	public CountingTimer(IStyledElementContext context, String id, long period, String pattern, boolean clock)
	{
		this(context);
		init(id, period, pattern, clock);
	}

	/**
	 * Sets up a timer without start and stop values: a clock, or a count up from 0.
	 * 
	 * @param rate milliseconds between ticks
	 * @param pattern TimerValueFormat pattern, or null to format values as plain numbers
	 */
	protected void init(String id, long rate, String pattern, boolean clock)
	{
		setID(id);
		this.rate = rate;
		this.clock = clock;
		setPattern(pattern);
		startValue = null;
		stopValue = null;
		currentValue = clock ? timeOfDay(System.currentTimeMillis()) : 0;
	}

	/**
	 * Sets up a timer counting from startValue to stopValue (down when stopValue is the smaller).
	 * 
	 * @param rate milliseconds between ticks
	 * @param pattern TimerValueFormat pattern, or null to format values as plain numbers
	 */
	protected void init(String id, long startValue, long stopValue, long rate, String pattern)
	{
		setID(id);
		this.rate = rate;
		this.clock = false;
		setPattern(pattern);
		this.startValue = startValue;
		this.stopValue = stopValue;
		currentValue = startValue;
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	public void startTimer(boolean reset)
	{
		startTimer(reset, 0);
	}

	/**
	 * The first tick comes after delay milliseconds (at once for 0) and the value starts moving from
	 * then on. A clock takes up the time of day again. Starting a running timer changes nothing but
	 * the reset.
	 */
	public void startTimer(boolean reset, long delay)
	{
		// The reset happens before the running check, so a running timer is reset too.
		if ( reset ) resetTimer();
		synchronized (this)
		{
			if ( ticker != null ) return;
			// With a delay the anchor lies in the future, and advance clamps the elapsed time to 0
			// until it comes.
			anchorTime = System.currentTimeMillis() + delay;
			if ( clock )
			{
				// Taken at the first tick's time, so a clock started with a delay does not jump at
				// that tick.
				currentValue = timeOfDay(anchorTime);
			}
			anchorValue = currentValue;
			// A daemon thread, so a running timer does not keep the JVM alive.
			ticker = new Timer("CountingTimer " + getID(), true);
			scheduleTick(ticker, delay);
		}
	}

	/**
	 * Keeps the value reached at this moment (not rounded to the rate), so a restart goes on from
	 * there.
	 */
	public void stopTimer(boolean reset)
	{
		synchronized (this)
		{
			if ( ticker != null )
			{
				// Brings the value up to this moment before the thread goes, since the last tick
				// may be up to a rate old.
				advance(System.currentTimeMillis(), false);
				ticker.cancel();
				ticker = null;
			}
		}
		if ( reset ) resetTimer();
	}

	public synchronized boolean isRunning()
	{
		return ticker != null;
	}

	public void close()
	{
		stopTimer(false);
	}

	/**
	 * Goes back to the start value (0 without one, the time of day for a clock) and tells the tasks.
	 */
	public void resetTimer()
	{
		TimerEvent event;
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			Long start = startValue;
			event = jumpTo(now, clock ? timeOfDay(now) : (start != null ? start.longValue() : 0));
		}
		// Tasks run after the lock is released, so a task may call back into the timer and ticks
		// are not held up while it runs.
		executeTasks(event);
	}

	/**
	 * Sets the value (null counts as 0) and tells the tasks; a running timer goes on from it.
	 */
	public void setTime(Long time)
	{
		TimerEvent event;
		synchronized (this)
		{
			event = jumpTo(System.currentTimeMillis(), time != null ? time.longValue() : 0);
		}
		executeTasks(event);
	}

	/**
	 * Moves the value by delta from where it is at this moment and tells the tasks.
	 */
	public void incrementTime(long delta)
	{
		TimerEvent event;
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			// Without this catch-up the delta would be added to the value of the last tick, and
			// re-anchoring would drop the time since.
			if ( ticker != null )
			{
				advance(now, false);
			}
			event = jumpTo(now, currentValue + delta);
		}
		executeTasks(event);
	}

	public Long getCurrent()
	{
		return Long.valueOf(currentValue);
	}

	public Long getStart()
	{
		return startValue;
	}

	public Long getStop()
	{
		return stopValue;
	}

	public void setStart(Long start)
	{
		startValue = start;
	}

	/**
	 * @param stop the value to stop at, or null for none
	 */
	public void setStop(Long stop)
	{
		stopValue = stop;
	}

	/**
	 * @param pattern TimerValueFormat pattern, or null to format values as plain numbers
	 */
	public void setPattern(String pattern)
	{
		format = pattern != null ? new TimerValueFormat(pattern) : null;
	}

	/**
	 * @return the format of the values, or null when they are plain numbers
	 */
	public TimerValueFormat getFormat()
	{
		return format;
	}

	private void scheduleTick(final Timer timer, long delay)
	{
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				tick(timer);
			}
		}, Math.max(0, delay));
	}

	/**
	 * Runs on the ticking thread. A tick of a thread that was stopped meanwhile does nothing. The
	 * next tick keeps the phase of the first one. Without a positive rate the timer ticks only once.
	 */
	private void tick(Timer timer)
	{
		TimerEvent event;
		synchronized (this)
		{
			// A tick already under way when the timer was stopped or restarted belongs to an old
			// thread and must not touch the new run.
			if ( timer != ticker ) return;
			long now = System.currentTimeMillis();
			long oldValue = currentValue;
			boolean lastTick = advance(now, true);
			event = new TimerEvent(this, now, currentValue, currentValue - oldValue, formatValue(currentValue),
					lastTick, rate);
			// A rate of 0 or less gives no next tick, so the thread is dropped after this one.
			if ( lastTick || rate <= 0 )
			{
				ticker.cancel();
				ticker = null;
			}
			else
			{
				// The next tick falls on anchorTime plus a whole number of rates after now.
				// Example: anchor 1000, rate 500, now 2130 gives (1130 / 500 + 1) * 500 = 1500, so
				// the tick is at 2500, 370 ms on.
				long next = anchorTime + ((now - anchorTime) / rate + 1) * rate;
				scheduleTick(timer, next - now);
			}
		}
		executeTasks(event);
	}

	/**
	 * Sets currentValue to the value at the given time, held at the stop value when it is reached.
	 * Called with the lock held.
	 * 
	 * @param wholeRates true to round the elapsed time to whole rates
	 * @return true when the stop is reached
	 */
	private boolean advance(long now, boolean wholeRates)
	{
		// The elapsed time is negative while an initial delay runs, and this holds the value at
		// the anchor.
		long elapsed = Math.max(0, now - anchorTime);
		if ( wholeRates && rate > 0 )
		{
			// Rounds to the nearest rate, so a tick that fires a little early still counts a full
			// step. Example with rate 1000: 1490 gives 1000, 1510 gives 2000.
			elapsed = (elapsed + rate / 2) / rate * rate;
		}
		long value = countsDown() ? anchorValue - elapsed : anchorValue + elapsed;
		if ( clock )
		{
			// Keeps the time of day within [0, TICKS_IN_DAY), also for values below 0.
			value = Math.floorMod(value, TimerValueFormat.TICKS_IN_DAY);
		}
		// currentValue still holds the value of the previous tick, which the crossing test needs.
		boolean reached = reachedStop(currentValue, value, now);
		Long stop = stopValue;
		// An absolute date is no time of day, so a clock stopped by one keeps its computed value.
		if ( reached && !(clock && TimerValueFormat.isDateAbsolute(stop.longValue())) )
		{
			value = stop.longValue();
		}
		currentValue = value;
		return reached;
	}

	/**
	 * Whether moving from oldValue to value reaches the stop value.
	 */
	private boolean reachedStop(long oldValue, long value, long now)
	{
		Long start = startValue;
		Long stop = stopValue;
		// No stop, or a stop equal to the start, never ends the count.
		if ( stop == null || (start != null && start.longValue() == stop.longValue()) )
		{
			return false;
		}
		long stopAt = stop.longValue();
		if ( clock )
		{
			if ( TimerValueFormat.isDateAbsolute(stopAt) )
			{
				return now >= stopAt;
			}
			if ( value >= oldValue )
			{
				// Stops only on the tick that crosses stopAt, not on every later tick of the day.
				return oldValue < stopAt && value >= stopAt;
			}
			// the time of day went past midnight
			return stopAt > oldValue || stopAt <= value;
		}
		// A timer without a start counts up, so a stop at or below its value is reached on the
		// next tick.
		return countsDown() ? value <= stopAt : value >= stopAt;
	}

	private boolean countsDown()
	{
		Long start = startValue;
		Long stop = stopValue;
		// A clock never counts down, whatever its start and stop.
		return !clock && start != null && stop != null && start.longValue() > stop.longValue();
	}

	/**
	 * Sets the value and re-anchors a running timer on it; called with the lock held. A timer still
	 * waiting out its initial delay keeps the time of its first tick.
	 */
	private TimerEvent jumpTo(long now, long value)
	{
		long oldValue = currentValue;
		currentValue = value;
		if ( ticker != null )
		{
			// Keeps an anchor that lies in the future, so the first tick still comes after the
			// delay.
			anchorTime = Math.max(anchorTime, now);
			anchorValue = value;
		}
		return new TimerEvent(this, now, value, value - oldValue, formatValue(value), false, rate);
	}

	private String formatValue(long value)
	{
		TimerValueFormat f = format;
		return f != null ? f.format(value) : Long.toString(value);
	}

	/**
	 * Milliseconds since local midnight.
	 */
	private static long timeOfDay(long time)
	{
		// The offset is taken at the given instant, so summer time is counted on the days it
		// applies.
		return Math.floorMod(time + TimeZone.getDefault().getOffset(time), TimerValueFormat.TICKS_IN_DAY);
	}
}
