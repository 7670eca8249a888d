/*
 * Declares the aggregate network table's columns and delegates both the create-or-upgrade
 * statements and the column-definition text to DbUtils, passing the same SaveableField constants
 * each time. Unlike the data-usage definition, every path goes through
 * DbUtils.getUpgradeStatements, with no special case for older versions.
 */
package com.raltatia.datacollection.measurements.aggregatedata;

import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class AggregateNetworkDbDef
{

    public static List<String> getTableCreationStatements(
        final int newDatabaseVersion, final int previousDatabaseVersion,
        final String tableName, final DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getUpgradeStatements(
            newDatabaseVersion, previousDatabaseVersion, tableName,
            SaveableField.values(), addSuffixes);
    }

    public static String getColumnDefinitions(final DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    /**
     * values() yields the constants in declaration order, so SAMPLES, from version 3016000,
     * follows the three 3024000 columns in what DbUtils receives.
     */
    public enum SaveableField implements DbField
    {
        TIME(3016000, Long.class),
        NETWORK_TYPE(3016000, String.class),
        /**
         * These three columns carry a later versionAdded (3024000) than the rest (3016000), so
         * DbUtils can treat them apart from the original columns.
         */
        NETWORK_TYPE_INT(3024000, String.class),
        SS_STATE(3024000, Integer.class),
        SS_ROAMING(3024000, Integer.class),
        SAMPLES(3016000, Long.class);

        /**
         * These are fixed per constant at construction and exposed through getVersion and getType.
         */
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

        SaveableField(final int versionAdded, final Class valueType)
        {
            this.valueType = valueType;
            this.versionAdded = versionAdded;
        }
    }

}
