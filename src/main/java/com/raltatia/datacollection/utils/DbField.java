package com.raltatia.datacollection.utils;

/**
 * A table column: its name, the class of its values (which gives its SQL type) and the database
 * version in which it was added.
 */
public interface DbField {
    /**
     * Without session suffixes this is the column name itself; with them it is the stem of each
     * copy.
     */
    String getName();

    Class getType();

    /**
     * Upgrades from any version below this one add the column.
     */
    int getVersion();
}
