/*
 * Turns one ServiceState snapshot into database column values. The SaveableField enum lists the
 * columns, their value types and the version each first appears in. The static helpers hand that
 * enum to DbUtils to build column definitions and upgrade statements. Both saveTo variants walk
 * the enum in declaration order, read each value through getFieldValue and write it under the
 * constant's name. The session variant appends the session point's abbreviation to that name.
 * Until setServiceState receives a non-null state, every field saves as null.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.ServiceState;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class ServiceStateMeasurementResult implements Saveable, SessionSaveable {
    private static final String logTag = ServiceStateMeasurementResult.class.getSimpleName();

    /**
     * Constant names become column names verbatim, so renaming a constant changes the stored
     * column; all six share one version value.
     */
    public static enum SaveableField implements DbField {
        SS_OPERATOR_ALPHA(3000000, String.class),
        SS_OPERATOR_ALPHA_LNG(3000000, String.class),
        SS_IS_MANUAL(3000000, Boolean.class),
        SS_OPERATOR_NUM(3000000, String.class),
        SS_ROAMING(3000000, Integer.class),
        SS_STATE(3000000, Integer.class);

        Class valueType;
        /**
         * The earliest version this field appears in
         */
        int version;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return version;
        }

        SaveableField(int versionNumber, Class valueType) {
            this.valueType = valueType;
            this.version = versionNumber;
        }
    }

    /**
     * Replaced, not merged, by each setServiceState call; saveTo reads whatever state was set
     * last.
     */
    private ServiceState serviceState;

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(contentValues, field.getName(), getFieldValue(field));
        }

        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // Appending the abbreviation gives each session point its own column set, so SS_STATE
            // is written as SS_STATE plus, for example, a start or end suffix.
            DbUtils.putValue(values, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }

        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int currentVersion, int oldestVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        // Passes the two versions and all fields straight to DbUtils; which statements come back
        // depends on DbUtils and on each field's version value.
        return DbUtils.getUpgradeStatements(currentVersion, oldestVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNamesSql(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    public Object getFieldValue(DbField field) {
        Object obj = null;
        // if we arrived here before any service state was
        // updated
        if (serviceState != null) {
            // The cast requires field to be one of this class's SaveableField constants; any other
            // DbField would throw ClassCastException here.
            switch ((SaveableField) field) {
                case SS_OPERATOR_ALPHA:
                    obj = serviceState.getOperatorAlphaShort();
                    break;
                case SS_OPERATOR_ALPHA_LNG:
                    obj = serviceState.getOperatorAlphaLong();
                    break;
                case SS_IS_MANUAL:
                    // The primitive result is autoboxed into obj, as are the other primitive
                    // getters below.
                    obj = serviceState.getIsManualSelection();
                    break;
                case SS_OPERATOR_NUM:
                    obj = serviceState.getOperatorNumeric();
                    break;
                case SS_ROAMING:
                    obj = serviceState.getRoaming();
                    break;
                case SS_STATE:
                    obj = serviceState.getState();
                    break;
                default:
                    break;
            }
        }
        return obj;
    }
}
