package com.tallarix.common.memory.provider;

import java.util.EventObject;

/**
 * A sample of the memory use of the JVM, sent by {@link MemoryManagerService}.
 */
public class MemoryUsageEvent extends EventObject {
	private static final long serialVersionUID = -5081447702734839416L;

	private final double usageInPercent;

	/**
	 * @param source the service that took the sample
	 * @param usageInPercent the used share of the maximum heap, from 0 to 1
	 */
	public MemoryUsageEvent(Object source, double usageInPercent) {
		// EventObject refuses a null source with IllegalArgumentException.
		super(source);
		this.usageInPercent = usageInPercent;
	}

	/**
	 * @return the used share of the maximum heap as a fraction from 0 to 1 (0.25 is 25%)
	 */
	public double getUsageInPercent() {
		return usageInPercent;
	}
}
