package com.raltatia.datacollection.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * One of the SDK's SQLite databases.
 */
public interface Database {
    /**
     * DbUtils.resetTable and trimTable work directly on this handle.
     */
    SQLiteDatabase getDatabase();
}
