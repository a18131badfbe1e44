package com.tallarix.common.memory.provider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * Watches the heap of the running JVM. Every two seconds it reads the used memory from
 * {@link Runtime} and, when the used share of the maximum heap has changed since the last sample,
 * sends a {@link MemoryUsageEvent} to the registered listeners. Sampling runs on a
 * Swing timer, so listeners are called on the event dispatch thread and may update components
 * directly.
 * <p>
 * Usage up to {@link #getOkUpperThreshold()} is fine, up to {@link #getCautionUpperThreshold()}
 * calls for caution, and above that is critical.
 */
public class MemoryManagerService {
	/** Time between two samples, in milliseconds. */
	private static final int SAMPLE_INTERVAL_MS = 2000;

	// Both thresholds are exact binary fractions, so a meter that scales them by its LED count gets
	// whole numbers that add up to the count.
	/** Highest usage that is still fine. */
	private static final double OK_UPPER_THRESHOLD = 0.5;
	/** Highest usage that calls for caution rather than being critical. */
	private static final double CAUTION_UPPER_THRESHOLD = 0.75;

	/**
	 * Created once by getInstance, under the class lock, and never replaced afterwards.
	 */
	private static MemoryManagerService instance;

	/**
	 * Copy-on-write, so a listener that registers during a dispatch does not disturb the loop; it
	 * is first called on the next change.
	 */
	private final List<IMemoryUsageListener> listeners = new CopyOnWriteArrayList<IMemoryUsageListener>();
	/** Usage of the last sample; after construction only touched on the event dispatch thread. */
	private double lastUsage;

	/**
	 * @return the service of this JVM, started on first use
	 */
	public static synchronized MemoryManagerService getInstance() {
		if (instance == null) {
			instance = new MemoryManagerService();
		}
		return instance;
	}

	private MemoryManagerService() {
		// Seeded with the current use, so the first timer sample sends an event only if the use
		// has moved since start-up.
		lastUsage = getUsedMemoryInPercent();
		// A running Swing timer is held by the timer queue, so no reference is kept here.
		new Timer(SAMPLE_INTERVAL_MS, e -> sample()).start();
	}

	private void sample() {
		double usage = getUsedMemoryInPercent();
		// An exact comparison of the two fractions: any change in used bytes sends an event, and
		// an identical reading sends nothing.
		if (usage == lastUsage) {
			return;
		}
		lastUsage = usage;
		MemoryUsageEvent event = new MemoryUsageEvent(this, usage);
		for (IMemoryUsageListener listener : listeners) {
			listener.memoryUsageStateChanged(event);
		}
	}

	/**
	 * Adds a listener to be told of every later change of the memory use.
	 */
	public void registerListener(IMemoryUsageListener listener) {
		// Duplicates are kept, so a listener added twice is called twice for each change.
		listeners.add(listener);
	}

	/**
	 * @return the memory in use now (allocated heap less its free part) as a fraction of the most
	 *         the heap may grow to, from 0 to 1
	 */
	public double getUsedMemoryInPercent() {
		Runtime runtime = Runtime.getRuntime();
		double used = runtime.totalMemory() - runtime.freeMemory();
		// For example, 300 MB in use with a 1200 MB maximum gives 0.25. When the heap has no
		// limit, maxMemory is Long.MAX_VALUE and the fraction is close to 0.
		return used / runtime.maxMemory();
	}

	/**
	 * @return the highest usage, as a fraction from 0 to 1, that is still fine
	 */
	public double getOkUpperThreshold() {
		return OK_UPPER_THRESHOLD;
	}

	/**
	 * @return the highest usage, as a fraction from 0 to 1, that calls for caution; above it the
	 *         usage is critical
	 */
	public double getCautionUpperThreshold() {
		return CAUTION_UPPER_THRESHOLD;
	}
}
