/*
 * Holds the network type from ConnectivityManager and a connected flag derived from it. The type
 * is saved as one column, and the flag chooses the ScheduleManager event. Both saveTo variants go
 * through getFieldValue, and the static helpers give DbUtils the same field list.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class WifiConnectedMeasurementResult implements Saveable, SessionSaveable {

    private static final String tag = WifiConnectedMeasurementResult.class.getSimpleName();
    /**
     * Until setConnectionType runs, the type is -1 and connected is null, which is the state that
     * yields EMPTY.
     */
    private Integer connectionType = -1;
    private Boolean connected;

    @Override
    public ContentValues saveTo(ContentValues cv) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        // null maps to EMPTY, true maps to WIFI_CONNECTED, and false maps to WIFI_DISCONNECTED.
        return connected == null ? ScheduleManager.Event.EMPTY : (connected ? ScheduleManager.Event.WIFI_CONNECTED : ScheduleManager.Event.WIFI_DISCONNECTED);
    }

    public static List<String> getColumnNamesWithRange(int newVersion, int oldVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        // This uses the same field list as saveTo, so upgrade columns match the written keys.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    /**
     * Adds the SaveableFields data, with the session point's abbreviation appended to each field name.
     * @param sessionPoint Session point whose abbreviation suffixes the field names
     * @param contentValues Values the fields are added to
     * @return The given content values
     */
    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // The column name is the field name directly followed by the abbreviation.
            DbUtils.putValue(contentValues, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }
        return contentValues;

    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
        // Only TYPE_WIFI (1) counts as connected. For example, TYPE_MOBILE (0) or -1 gives false.
        connected = this.connectionType == ConnectivityManager.TYPE_WIFI;
    }

    public int getConnectionType() {
        // This unboxing cannot meet null, because the field starts at -1 and the setter takes a
        // primitive int.
        return connectionType;

    }

    public Boolean getConnected() {
        return connected;
    }

    /**
     * @return The connection type for NETWORK_CONNECTION_TYPE, otherwise null
     */
    public Object getFieldValue(DbField field) {
        Object value = null;

        // This is an identity check on the only constant; any other DbField returns null.
        if(field == SaveableField.NETWORK_CONNECTION_TYPE){
            value = connectionType;
        }

        return value;
    }

    /**
     * Database fields of this result with their types and versions.
     */
    public enum SaveableField implements DbField {
        /**
         * The column name is the constant's name, and its type is Integer.
         */
        NETWORK_CONNECTION_TYPE(3000000, Integer.class);

        int version;
        Class type;

        SaveableField(int version, Class type) {
            this.type = type;
            this.version = version;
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
            return version;
        }
    }
}
