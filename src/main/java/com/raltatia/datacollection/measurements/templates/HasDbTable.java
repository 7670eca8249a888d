package com.raltatia.datacollection.measurements.templates;

import android.database.Cursor;

import com.raltatia.datacollection.utils.Database;

/**
 * A measurement that keeps its rows in a table for upload: the sender reads them with
 * getRowsCursor and removes the uploaded _id range (inclusive) with onRowsSent.
 */
public interface HasDbTable {
    Database getMeasurementDb();

    String getTableName();

    Cursor getRowsCursor();

    /**
     * Both bounds are included: minId 5 and maxId 7 covers rows 5, 6 and 7.
     */
    void onRowsSent(int minId, int maxId);
}
