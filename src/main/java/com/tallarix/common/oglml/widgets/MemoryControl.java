package com.tallarix.common.oglml.widgets;

import com.tallarix.common.memory.provider.IMemoryUsageListener;
import com.tallarix.common.memory.provider.MemoryManagerService;
import com.tallarix.common.memory.provider.MemoryUsageEvent;
import com.tallarix.swingbean.meter.LevelMeter;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 *
 * Memory usage bar control - shows the user how much memory is being used. Memory usage is obtained
 * from the system MemoryManagerService class.
 *
 */
public class MemoryControl {
	private LevelMeter meter = new LevelMeter();

	// Total number of LEDS to display
	private static final int NUM_LEDS = 20;

	/**
	 * Constructor - creates a horizontal level meter of the given preferred size
	 *
	 */
	public MemoryControl(int width, int height) {
		MemoryManagerService manager = MemoryManagerService.getInstance();

		manager.registerListener(new IMemoryUsageListener() {
			@Override
			public void memoryUsageStateChanged(MemoryUsageEvent event) {
				updateState(event);
			}
		});

		meter.setPreferredSize(new Dimension(width, height));
		meter.setHorizontal(true);

		// Setup the LED divisions according to the levels
		meter.setGreenLEDCount((int)(manager.getOkUpperThreshold() * NUM_LEDS));
		meter.setYellowLEDCount((int)((manager.getCautionUpperThreshold() - manager.getOkUpperThreshold()) * NUM_LEDS));
		meter.setRedLEDCount((int)((1 - manager.getCautionUpperThreshold()) * NUM_LEDS));

		// Setup the level according to the last known level
		meter.setLevel((int)Math.ceil(meter.getTotalLEDs() * manager.getUsedMemoryInPercent()));
	}

	/**
	 * Update the state of the level meter according to the value
	 *
	 * @param event MemoryUsageEvent
	 */
	private void updateState(MemoryUsageEvent event) {
		// Scale our values according to the input
		meter.setLevel((int)Math.ceil(meter.getTotalLEDs() * event.getUsageInPercent()));
	}

	/**
	 * Get the component that can be added to a containing parent
	 *
	 * @return JComponent that is ready to be added to a parent component
	 */
	public JComponent getMeter() {
		return meter;
	}
}
