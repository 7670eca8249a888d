/*
 * Describes the aggregate data-usage table and produces the SQL that creates or upgrades it. Both
 * static methods hand the same SaveableField constants to DbUtils, so adding a constant changes
 * both the column list and the upgrade statements.
 */
package com.raltatia.datacollection.measurements.aggregatedata;

import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class AggregateDataUsageDbDef
{

    public static List<String> getTableCreationStatements(int newVersion, int oldVersion, String tableName, DbUtils.AddSuffixes addSuffixes)
    {
        // Below version 3012000 the table is created whole in one statement, so newVersion and the
        // requested suffix mode are ignored on this path.
        if (oldVersion < 3012000)
        {
            // Builds " (_id INTEGER PRIMARY KEY AUTOINCREMENT," plus the DbUtils column list plus
            // " )". The _id key exists only on this path and is not a SaveableField.
            String columns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + getColumnDefinitions(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + " )";
            String statement = "CREATE TABLE " + tableName + columns;
            List<String> result = new ArrayList<>();
            result.add(statement);
            return result;
        } else
        {
            // From version 3012000 on, DbUtils receives both versions, the fields with their
            // versionAdded, and the caller's suffix mode.
            return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), addSuffixes);
        }
    }

    public static String getColumnDefinitions(DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    /**
     * All six constants share versionAdded 3012000, the same threshold the legacy path in
     * getTableCreationStatements tests against.
     */
    public enum SaveableField implements DbField
    {
        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class);

        final int versionAdded;
        final Class valueType;

        @Override
        public String getName()
        {
            return name();
        }

        @Override
        public Class getType()
        {
            return valueType;
        }

        @Override
        public int getVersion()
        {
            return versionAdded;
        }

        SaveableField(int versionAdded, Class valueType)
        {
            this.valueType = valueType;
            this.versionAdded = versionAdded;
        }
    }

}
