package com.raltatia.datacollection.schedules;

/**
 * Names the event whose monitor ScheduleManager starts or cancels. Subclasses set the event
 * themselves.
 */
public class MonitorInstruction {
	/**
	 * Left null by the protected constructor until a subclass sets it. Only this package can read
	 * or set it.
	 */
	ScheduleManager.Event event;

	protected MonitorInstruction() {
	}

	/**
	 * The name must match an Event constant exactly, or valueOf throws IllegalArgumentException.
	 */
	public MonitorInstruction(String eventName) {
		event = ScheduleManager.Event.valueOf(eventName);
	}
}
