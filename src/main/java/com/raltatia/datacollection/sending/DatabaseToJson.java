/*
 * Streams the rows of a measurement cursor into a JSON array named reports, one object per row
 * keyed by column name, and records the id and time range of the batch on the given row inserter.
 * writeReports chooses a JSON type for each column: SQL nulls stay null, LATITUDE and LONGITUDE
 * become doubles, and a fixed set of measurement fields become longs. All other columns follow
 * their SQLite storage type. columnMatchesField lets that fixed set also match session columns
 * whose names carry a start or end suffix. The caller supplies a generator positioned inside an
 * object and hands over the cursor, which writeReports closes after ending the array.
 */
package com.raltatia.datacollection.sending;

import android.database.Cursor;
import android.os.Build;

import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.HumidityMeasurementResult;
import com.raltatia.datacollection.measurements.base.LightMeasurementResult;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PressureMeasurementResult;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurementResult;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurementResult;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.templates.SessionMeasurementDatabase;
import com.raltatia.datacollection.utils.Database;

import java.io.IOException;

public class DatabaseToJson {
    private static final String logTag = DatabaseToJson.class.getSimpleName();

    /**
     * Precondition: the cursor holds at least one row, because the first and last rows are read
     * before the loop starts.
     */
    public static void writeReports(
            JsonGenerator jGen,
            Cursor cursor,
            SendingDatabase.RowInserter rowInserter,
            Database database
    ) throws IOException {

        jGen.writeArrayFieldStart("reports");

        // Session tables keep a start and an end time per row, so their time column carries the
        // start abbreviation; other tables use the plain TIME column.
        String firstTimeKey = TimeMeasurementResult.SaveableField.TIME.name();
        if (database instanceof SessionMeasurementDatabase) {
            firstTimeKey = firstTimeKey.concat(MeasurementManager.SessionPoint.START.getAbbreviation());
        }
        // The range values come from the last and first rows in cursor order. For example, a
        // cursor over ids 12 to 40 gives setMaxAndMinId(12, 40), and these are the extremes only
        // if the cursor is ordered.
        cursor.moveToLast();
        int lastId = cursor.getInt(cursor.getColumnIndex("_id"));
        long lastTimestamp = cursor.getLong(cursor.getColumnIndex(firstTimeKey));
        // Moving back to the first row leaves the cursor where the loop begins.
        cursor.moveToFirst();
        int firstId = cursor.getInt(cursor.getColumnIndex("_id"));
        long firstTimestamp = cursor.getLong(cursor.getColumnIndex(firstTimeKey));

        rowInserter.setMaxAndMinId(firstId, lastId);
        rowInserter.setMaxAndMinTime(firstTimestamp, lastTimestamp);

        // Each pass writes one object and then advances; moving past the last row makes
        // isAfterLast true and ends the loop.
        while (!cursor.isAfterLast()) {
            int fieldCount = cursor.getColumnCount();
            jGen.writeStartObject();
            for (int i = 0; i < fieldCount; i++) {
                // Columns without a name cannot become JSON keys, so they are left out.
                if (cursor.getColumnName(i) == null) continue;
                String columnName = cursor.getColumnName(i);

                // A SQL NULL is written as JSON null before any type is chosen, so the typed
                // getters below never see a null value.
                if (cursor.isNull(i) || cursor.getString(i) == null) {
                    jGen.writeNullField(columnName);
                } else
                    if (cursor.getColumnName(i).equals("LATITUDE") ||
                            cursor.getColumnName(i).equals("LONGITUDE")) {
                    // Coordinates are always written as doubles, so their fractional part is kept
                    // whatever storage type the column has.
                    jGen.writeNumberField(columnName, cursor.getDouble(i));
                } else if (columnMatchesField(cursor.getColumnName(i), LocationMeasurementResult.SaveableField.LOC_AGE.name())
                        || columnMatchesField(cursor.getColumnName(i), TimeMeasurementResult.SaveableField.TIME.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_LAT.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_LNG.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.CDMA_ECIO.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.CDMA_DBM.name())
                        || columnMatchesField(cursor.getColumnName(i), ServiceStateMeasurementResult.SaveableField.SS_STATE.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.CDMA_ECIO.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_SYS_ID.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_NET_ID.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_BSID.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CS_CDMA_ASU.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CS_CDMA_DBM.name())
                        || columnMatchesField(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CS_CDMA_ECIO.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.EVDO_DBM.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.EVDO_ECIO.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.EVDO_SNR.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.GSM_BIT_ERROR_RATE.name())
                        || columnMatchesField(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.GSM_SIGNAL_STRENGTH.name())
                        || columnMatchesField(cursor.getColumnName(i), PressureMeasurementResult.SaveableField.PRESSURE_ACC.name())
                        || columnMatchesField(cursor.getColumnName(i), LightMeasurementResult.SaveableField.LIGHT_ACC.name())
                        || columnMatchesField(cursor.getColumnName(i), HumidityMeasurementResult.SaveableField.HUMIDITY_ACC.name())
                        || columnMatchesField(cursor.getColumnName(i), TemperatureMeasurementResult.SaveableField.TEMPERATURE_ACC.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_BYTES_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_BYTES_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_BYTES_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_BYTES_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_BYTES_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_BYTES_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_BYTES_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_BYTES_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_DROPS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_PACKETS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_DROPS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_PACKETS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_DROPS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_PACKETS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_DROPS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_PACKETS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_DROPS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_PACKETS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_DROPS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_PACKETS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_DROPS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_PACKETS_WIFI.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_DROPS_CELL.name())
                        || columnMatchesField(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_PACKETS_CELL.name())
                ) {
                    // The listed fields, with or without a session suffix, are written as whole
                    // numbers through getLong, whatever type SQLite reports for them.
                    jGen.writeNumberField(columnName, cursor.getLong(i));
                } else {
                    // Cursor.getType exists only from API level 11. Older devices skip both type
                    // checks, so every remaining value is written as a string there.
                    if (Build.VERSION.SDK_INT > 10 && cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                        // Float columns are read as float; other integer columns below use
                        // getLong, so values beyond the int range are kept.
                        jGen.writeNumberField(columnName, cursor.getFloat(i));
                    } else if (Build.VERSION.SDK_INT > 10 && cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                        jGen.writeNumberField(columnName, cursor.getLong(i));
                    } else {
                        // Text values, and on API 10 or lower every value not handled above, are
                        // written as strings.
                        jGen.writeStringField(columnName, cursor.getString(i));
                    }
                }
            }
            jGen.writeEndObject();
            cursor.moveToNext();

        }

        // Only the array is closed here; the enclosing object is left for the caller. The cursor
        // is closed as well, so the caller must not use it afterwards.
        jGen.writeEndArray();
        cursor.close();
    }

    /**
     * Strips at most one session suffix before comparing, checking the start abbreviation first. A
     * column named TIME plus the end abbreviation therefore matches TIME, and so does a plain TIME
     * column.
     */
    protected static boolean columnMatchesField(String columnName, String fieldName) {
        if (columnName.endsWith(MeasurementManager.SessionPoint.START.getAbbreviation())) {
            int indexOfStartSuffix = columnName.length() -
                    MeasurementManager.SessionPoint.START.getAbbreviation().length();
            columnName = columnName.substring(0, indexOfStartSuffix);
        } else if (columnName.endsWith(MeasurementManager.SessionPoint.END.getAbbreviation())) {
            int indexOfEndSuffix = columnName.length() -
                    MeasurementManager.SessionPoint.END.getAbbreviation().length();
            columnName = columnName.substring(0, indexOfEndSuffix);
        }
        // After the suffix is stripped, the comparison is exact and case-sensitive.
        return columnName.equals(fieldName);
    }
}
