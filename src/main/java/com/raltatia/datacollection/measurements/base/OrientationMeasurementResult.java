/*
 * Carries the three orientation angles from one OrientationMeasurement and writes them as the
 * AZIMUTH, PITCH and ROLL columns. The session variant adds the session point's abbreviation to
 * each column name. The angles stay null until setOrientation is called, so a measurement with no
 * successful reading saves nulls. The static getColumnNames methods pass the field list to DbUtils
 * to define the columns and build upgrade statements.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class OrientationMeasurementResult implements Saveable, SessionSaveable {

    private Float azimuth;
    private Float pitch;
    private Float roll;

    public void setOrientation(float[] orientation){
        // Expects at least three entries in getOrientation's order; the floats are boxed into the
        // nullable fields.
        azimuth = orientation[0];
        pitch = orientation[1];
        roll = orientation[2];
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {

        for (SaveableField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return null;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint sp) {
        for (SaveableField field : SaveableField.values()) {
            // Same values as saveTo(cv), under column names that end in the session point's
            // abbreviation.
            DbUtils.putValue(cv, field.getName() + sp.getAbbreviation(), getFieldValue(field));
        }

        return cv;
    }

    /**
     * All three columns share schema version 3000000 and the Float type.
     */
    public static enum SaveableField implements DbField {
        AZIMUTH(3000000, Float.class),
        PITCH(3000000, Float.class),
        ROLL(3000000, Float.class)
        ;

        int versionNumber;
        Class type;

        SaveableField(int versionNumber, Class type) {
            this.type = type;
            this.versionNumber = versionNumber;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return this.type;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }
    }

    public static List<String> getColumnNames(int newVersion, int oldVersion, String outputTable,
                                              DbUtils.AddSuffixes addSuffixes) {
        // Passes these three fields with both schema versions to DbUtils.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, outputTable, SaveableField.values(),
                addSuffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    private Object getFieldValue(DbField dbField){
        Object result = null;

        // Matches by identity against the three constants; any other DbField yields null.
        if (dbField == SaveableField.PITCH){
            result = pitch;
        } else if (dbField == SaveableField.ROLL){
            result = roll;
        } else if (dbField == SaveableField.AZIMUTH){
            result = azimuth;
        }

        return result;
    }
}
