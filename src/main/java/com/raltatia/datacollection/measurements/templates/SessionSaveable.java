package com.raltatia.datacollection.measurements.templates;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager;

/**
 * A result that can also write its columns as one point of a session: each column name gets the
 * session point's suffix (_a at the start, _b at the end).
 */
public interface SessionSaveable {
    /**
     * Example: a column x is written as x_a for the start point and as x_b for the end point.
     */
    ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint);
}
