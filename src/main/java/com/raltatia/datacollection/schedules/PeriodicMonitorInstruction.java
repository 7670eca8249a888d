/*
 * Monitor instruction for a named periodic routine. Its event is always PERIODIC, so
 * ScheduleManager hands it, with its delay and period, to PeriodicReceiver.
 */
package com.raltatia.datacollection.schedules;

public class PeriodicMonitorInstruction extends MonitorInstruction {
	private final long delay;
	private final long period;
	private final String name;

	public PeriodicMonitorInstruction(String _name, long _delay, long _period) {
		event = ScheduleManager.Event.PERIODIC;
		delay = _delay;
		period = _period;
		name = _name;
	}

	public long getDelay() {
		return delay;
	}

	public long getPeriod() {
		return period;
	}

	public String getName() {
		return name;
	}
}
