/*
 * Base schedule holding a name and an event list that subclasses set.
 */
package com.raltatia.datacollection.schedules;

import java.util.ArrayList;
import java.util.List;

public class Schedule {
	String name;
	List<ScheduleManager.Event> events = new ArrayList<ScheduleManager.Event>();
}
