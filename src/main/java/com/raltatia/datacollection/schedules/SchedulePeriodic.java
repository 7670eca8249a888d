/*
 * Holds a periodic schedule: an event with a delay and a period, an optional tag, and a list of
 * required events.
 */
package com.raltatia.datacollection.schedules;

import java.util.ArrayList;
import java.util.List;

public class SchedulePeriodic extends Schedule {
	private String tag;
	private long delay;
	private long period;
	private ScheduleManager.Event event;
	private List<ScheduleManager.Event> requiredEvents = new ArrayList<ScheduleManager.Event>();

	public SchedulePeriodic(ScheduleManager.Event _event, long _delay, long _period) {
		delay = _delay;
		period = _period;
		event = _event;
	}

	public void setTag(String _tag) {
		tag = _tag;
	}

	/**
	 * Appends without removing duplicates and returns this for chaining; getRequiredEvents returns
	 * this same list.
	 */
	public SchedulePeriodic addRequiredEvent(ScheduleManager.Event currentEvent) {
		requiredEvents.add(currentEvent);
		return this;
	}

	public long getDelay() {
		return delay;
	}

	public long getPeriod() {
		return period;
	}

	public List<ScheduleManager.Event> getRequiredEvents() {
		return requiredEvents;
	}

	public ScheduleManager.Event getEvent() {
		return event;
	}
}
