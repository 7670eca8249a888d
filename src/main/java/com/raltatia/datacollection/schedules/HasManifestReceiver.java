package com.raltatia.datacollection.schedules;

/**
 * Marks a monitor whose receiver is declared in the manifest. ScheduleManager.Event.manifestEvents
 * collects the events of these monitors, and RoutineManager stops them on a refresh.
 */
public interface HasManifestReceiver {
}
