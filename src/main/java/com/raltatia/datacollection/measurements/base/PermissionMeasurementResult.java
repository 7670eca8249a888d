/*
 * Reports whether three runtime permissions are granted, as the integer codes from
 * ContextCompat.checkSelfPermission, under columns named by SaveableField. The object holds no
 * state. Each saveTo call queries the current permission state through getFieldValue, so the
 * values reflect the moment of saving, not of measuring. The static getColumnNames methods pass
 * the field list to DbUtils.
 */
package com.raltatia.datacollection.measurements.base;

import android.Manifest;
import android.content.ContentValues;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class PermissionMeasurementResult implements Saveable, SessionSaveable {
    private static final String logTag = PermissionMeasurementResult.class.getSimpleName();

    @Override
    public ContentValues saveTo(ContentValues cv) {
        for (SaveableField field : SaveableField.values()){
            // Each save makes one permission query per field.
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }
        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint sp) {
        for (SaveableField field : SaveableField.values()){
            // Appends the session point's abbreviation to each column name.
            DbUtils.putValue(cv, field.getName() + sp.getAbbreviation(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * All three columns appear at schema version 3015000 and hold Integer values.
     */
    public enum SaveableField implements DbField {
        PM_ACCESS_COARSE_LOCATION(3015000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3015000, Integer.class),
        PM_READ_PHONE_STATE(3015000, Integer.class)
        ;

        Class type;
        int versionNumber;

        SaveableField(int versionNumber, Class type){
            this.versionNumber = versionNumber;
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }

    }

    public static List<String> getColumnNames(int newVersion, int oldVersion, String outputTable,
                                              DbUtils.AddSuffixes addSuffixes) {
        // Passes these fields with both schema versions to DbUtils for the statements on
        // outputTable.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, outputTable, SaveableField.values(), addSuffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    public Object getFieldValue(DbField dbField){
        Object value = null;
        // The cast means any DbField that is not one of these constants throws ClassCastException.
        SaveableField sf = (SaveableField) dbField;

        switch(sf){
            case PM_ACCESS_COARSE_LOCATION:
                //permission granted or not
                value = ContextCompat.checkSelfPermission(RaltaTiaNdcSdk.context,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case PM_ACCESS_FINE_LOCATION:
                value = ContextCompat.checkSelfPermission(RaltaTiaNdcSdk.context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case PM_READ_PHONE_STATE:
                value = ContextCompat.checkSelfPermission(RaltaTiaNdcSdk.context,
                        Manifest.permission.READ_PHONE_STATE);
                break;
            default:
                // None of the three constants reaches this branch; it returns null for any
                // constant added without its own case.
                return null;
        }

        return value;
    }
}
