package com.tallarix.common.memory.provider;

/**
 * Told by {@link MemoryManagerService} when the memory use of the JVM changes.
 */
public interface IMemoryUsageListener {
	/**
	 * Called on the event dispatch thread with the new memory use.
	 * 
	 * @param event the new use
	 */
	void memoryUsageStateChanged(MemoryUsageEvent event);
}
