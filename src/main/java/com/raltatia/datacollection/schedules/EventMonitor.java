package com.raltatia.datacollection.schedules;

/**
 * Something that watches for one schedule event and reports it to RoutineManager while started.
 */
public interface EventMonitor {
	/**
	 * Begins reporting this monitor's event to RoutineManager.
	 */
	void start();

	/**
	 * Stops reporting the event.
	 */
	void stop();
}
