/*
 * Plain holder filled by the caller and read by EventCollector.saveEvent; any field may be null.
 */
package com.talbevio.analytics;

import com.talbevio.at.api.ClickSource;

/** One event for EventCollector. */
public class EventDetails {
	public EventCollector.EventType eventType;
	public String packageName;
	public ClickSource clickSource;
}
