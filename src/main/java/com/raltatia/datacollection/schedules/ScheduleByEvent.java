/*
 * Schedule built through its builder that also records which events trigger measurements.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

@Expose public class ScheduleByEvent extends Schedule {
	private List<ScheduleManager.Event> measurementEvents = new ArrayList<ScheduleManager.Event>();

	/**
	 * The schedule takes the builder's own lists, so adding to the builder after build also
	 * changes the built schedule.
	 */
	private ScheduleByEvent(ScheduleByEventBuilder builder) {
		name =  builder.name;
		measurementEvents =  builder.measurementEvents;
		events = builder.events;
	}

	public List<ScheduleManager.Event> getMeasurementEvents() {
		return measurementEvents;
	}

	@Expose public static class ScheduleByEventBuilder {
		String name;
		final List<ScheduleManager.Event> events = new ArrayList<ScheduleManager.Event>();
		final List<ScheduleManager.Event> measurementEvents = new ArrayList<ScheduleManager.Event>();

		/**
		 * Appends in call order, keeps duplicates, and returns the builder for chaining.
		 */
		@Expose public ScheduleByEventBuilder addMeasurementEvent(ScheduleManager.Event
				currentEvent) {
			measurementEvents.add(currentEvent);
			return this;
		}

		@Expose public ScheduleByEvent build() {
			return new ScheduleByEvent(this);
		}
	}

	@Expose public static ScheduleByEventBuilder getBuilder() {
		return new ScheduleByEventBuilder();
	}
}
