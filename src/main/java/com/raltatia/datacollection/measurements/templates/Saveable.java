package com.raltatia.datacollection.measurements.templates;

import android.content.ContentValues;

import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * A result that writes its columns into a row and tells which schedule event it stands for.
 */
public interface Saveable {
    /**
     * Takes a row to fill with this result's columns and returns the row to store.
     */
    ContentValues saveTo(ContentValues contentValues);

    /**
     * The schedule event that led to this result.
     */
    ScheduleManager.Event getEvent();
}
