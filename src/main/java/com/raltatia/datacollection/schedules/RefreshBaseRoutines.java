/*
 * No-op monitor for REFRESH_BASE_ROUTINES; refreshes are started through RoutineManager.refresh.
 */
package com.raltatia.datacollection.schedules;

public class RefreshBaseRoutines implements EventMonitor {
	private static final String tag = RefreshBaseRoutines.class.getSimpleName();

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
