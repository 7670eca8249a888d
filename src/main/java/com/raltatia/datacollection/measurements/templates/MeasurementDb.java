package com.raltatia.datacollection.measurements.templates;

import com.raltatia.datacollection.utils.Database;

/**
 * A database holding measurement rows that are uploaded.
 */
public interface MeasurementDb extends Database {
}
