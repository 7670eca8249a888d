/*
 * Schedule tied to an interrupter Session. It is made only through getBuilder().build(), because
 * the constructor is private.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.interrupters.Session;

import java.util.ArrayList;
import java.util.List;

public class ScheduleBySession extends Schedule {
	private List<ScheduleManager.Event> sessionEvents = new ArrayList<ScheduleManager.Event>();
	private final Session session;

	/**
	 * The session is stored as given, and is null if setSession was never called. The events list
	 * is the builder's own instance.
	 */
	private ScheduleBySession(ScheduleBySessionBuilder builder) {
		name = builder.name;
		session = builder.session;
		events = builder.events;
	}

	public Session getSession() {
		return session;
	}

	public static class ScheduleBySessionBuilder {
		String name;
		Session session;
		final List<ScheduleManager.Event> events = new ArrayList<ScheduleManager.Event>();

		@Expose public ScheduleBySessionBuilder setSession(Session _session) {
			session = _session;
			return this;
		}

		@Expose public ScheduleBySession build() {
			return new ScheduleBySession(this);
		}
	}

	@Expose public static ScheduleBySessionBuilder getBuilder() {
		return new ScheduleBySessionBuilder();
	}
}
