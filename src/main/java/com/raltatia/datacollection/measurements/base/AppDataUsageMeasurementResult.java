/*
 * Picks the app with the most traffic over a window and records its counters. recordStart stores a
 * TrafficStats snapshot for the uid of every running process. recordEnd stores a second set,
 * selects the uid whose received plus sent bytes grew most, resolves its package name, and keeps
 * that uid's two snapshots as startUsage and endUsage. saveTo then writes end totals and
 * end-minus-start differences, each gated on SDK level, as plain or session-suffixed columns.
 * recordStart must run before recordEnd, because a uid absent from startSnapshots is never
 * selected.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataUsageMeasurementResult implements Saveable, SessionSaveable
{
    private final static String TAG = AppDataUsageMeasurementResult.class.getSimpleName();

    /**
     * Keyed by uid. Several processes sharing a uid collapse into one entry, holding the last
     * snapshot taken.
     */
    private SparseArray<Map<String, Long>> startSnapshots = new SparseArray<>();
    private SparseArray<Map<String, Long>> endSnapshots = new SparseArray<>();
    /**
     * Both stay null until recordEnd gets process data, and getTotal and getDelta then return
     * null.
     */
    private Map<String, Long> startUsage;
    private Map<String, Long> endUsage;
    /**
     * These are elapsedRealtime milliseconds, so the interval is unaffected by wall-clock changes.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Stays 0 if recordEnd gets no process list, and is -1 when no uid appears in both snapshots.
     */
    private int uid;
    private String packageName;

    /**
     * Used to fetch the list of currently running app processes
     */
    private List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses()
    {
        return ((ActivityManager) RaltaTiaNdcSdk.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    }

    /**
     * Fetch traffic values from TrafficStats and store them in a map form so that later on we can
     * calculate diff between two states of TrafficStats
     *
     * @param uid uid of profiled application
     * @return traffic values in map form
     */
    private Map<String, Long> getUidTraffic(int uid)
    {
        // Keys are SaveableField names, so getTotal and getDelta look values up with the same
        // strings.
        Map<String, Long> uidTraffic = new HashMap<>();
        uidTraffic.put(SaveableField.DT_APP_0_TOT_RX_BYTES.name(), TrafficStats.getUidRxBytes(uid));
        uidTraffic.put(SaveableField.DT_APP_0_TOT_TX_BYTES.name(), TrafficStats.getUidTxBytes(uid));
        // Below HONEYCOMB_MR1 the packet keys are absent. The packet getters pass that same
        // minimum, so they never read a missing key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            uidTraffic.put(SaveableField.DT_APP_0_TOT_RX_PACKETS.name(), TrafficStats.getUidRxPackets(uid));
            uidTraffic.put(SaveableField.DT_APP_0_TOT_TX_PACKETS.name(), TrafficStats.getUidTxPackets(uid));
        }
        return uidTraffic;
    }

    public void recordStart()
    {
        startTime = SystemClock.elapsedRealtime();
        List<ActivityManager.RunningAppProcessInfo> processes = getRunningAppProcesses();
        // getRunningAppProcesses can return null. Then startSnapshots stays empty and
        // findBusiestUid can select no uid later.
        if (processes != null)
        {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes)
            {
                int uid = runningAppProcessInfo.uid;
                startSnapshots.put(uid, getUidTraffic(uid));
            }
        }
    }

    public void recordEnd()
    {
        endTime = SystemClock.elapsedRealtime();
        List<ActivityManager.RunningAppProcessInfo> processes = getRunningAppProcesses();
        if (processes != null)
        {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes)
            {
                int uid = runningAppProcessInfo.uid;
                endSnapshots.put(uid, getUidTraffic(uid));
            }

            // The order matters: resolvePackageName and computeUsageDeltas both read the uid set
            // here.
            uid = findBusiestUid();
            resolvePackageName();

            computeUsageDeltas();
        }
    }

    private void computeUsageDeltas()
    {
        // If findBusiestUid returned -1, no entry exists and both maps stay null.
        endUsage = endSnapshots.get(uid);
        startUsage = startSnapshots.get(uid, null);
    }

    private void resolvePackageName()
    {
        // The name resolved here is stored only for the DT_APP_0_PACKAGE column.
        packageName = RaltaTiaNdcSdk.context.getPackageManager().getNameForUid(uid);
    }

    /**
     * Finds the app that had the strongest network activity (most bytes received and sent),
     * among the apps present in both snapshots
     *
     * @return uid of the selected app, or -1 if none
     */
    private int findBusiestUid()
    {
        int returnId = -1;
        long currentMax = -1;
        for (int i = 0; i < endSnapshots.size(); i++)
        {
            int uid = endSnapshots.keyAt(i);
            Map<String, Long> endSnapshot = endSnapshots.get(uid);
            // A uid whose process was not running at recordStart has no start snapshot and is
            // skipped.
            Map<String, Long> startSnapshot = startSnapshots.get(uid, null);
            if (startSnapshot == null)
                continue;
            // Byte growth is (end rx + end tx) - (start rx + start tx), computed in BigInteger so
            // the intermediate sums cannot overflow, then narrowed by longValue. For example,
            // start rx 100 and tx 50 with end rx 400 and tx 90 give 490 - 150 = 340.
            long totalTraffic = BigInteger.valueOf(
                endSnapshot.get(SaveableField.DT_APP_0_TOT_RX_BYTES.name()))
                .add(BigInteger.valueOf(endSnapshot.get(SaveableField.DT_APP_0_TOT_TX_BYTES.name())))
                .subtract(BigInteger.valueOf(startSnapshot.get(SaveableField.DT_APP_0_TOT_RX_BYTES.name()))
                    .add(BigInteger.valueOf(startSnapshot.get(SaveableField.DT_APP_0_TOT_TX_BYTES.name()))))
                .longValue();

            // currentMax starts at -1, so a uid with zero growth still qualifies. The strict
            // comparison keeps the first uid on ties, and SparseArray iterates keys in ascending
            // order, so the lowest uid wins.
            if (totalTraffic > currentMax)
            {
                currentMax = totalTraffic;
                returnId = uid;
            }
        }
        return returnId;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues)
    {

        for (SaveableField field : SaveableField.values())
        {
            // Writes one column per SaveableField in declaration order. A null from getFieldValue
            // is passed to DbUtils.putValue as is.
            DbUtils.putValue(contentValues, field.name(), getFieldValue(field));
        }
        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint)
    {
        for (SaveableField field : SaveableField.values())
        {
            // Writes the same values, with each column name suffixed by the session point's
            // abbreviation.
            DbUtils.putValue(contentValues, field.name() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }
        return contentValues;
    }

    @Override
    public ScheduleManager.Event getEvent()
    {
        // This result never triggers a scheduling event.
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Both static methods pass all ten fields, each added at version 3021000, to DbUtils.
     */
    public static List<String> getTableCreationStatements(
        final int newVersion, final int oldVersion,
        final String tableName, final DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getUpgradeStatements(
            newVersion, oldVersion, tableName,
            SaveableField.values(), addSuffixes);
    }

    public static String getColumnDefinitions(DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    public enum SaveableField implements DbField
    {
        DT_APP_0_PACKAGE(3021000, String.class),
        DT_APP_0_TOT_RX_BYTES(3021000, Long.class),
        DT_APP_0_TOT_RX_PACKETS(3021000, Long.class),
        DT_APP_0_TOT_TX_BYTES(3021000, Long.class),
        DT_APP_0_TOT_TX_PACKETS(3021000, Long.class),
        DT_APP_0_DELTA_INTERVAL(3021000, Long.class),
        DT_APP_0_DELTA_RX_BYTES(3021000, Long.class),
        DT_APP_0_DELTA_RX_PACKETS(3021000, Long.class),
        DT_APP_0_DELTA_TX_BYTES(3021000, Long.class),
        DT_APP_0_DELTA_TX_PACKETS(3021000, Long.class);

        int versionAdded;
        Class valueType;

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

    /**
     * This is where all the necessary data transformations and calculations are done so that data could be easily stored in the database
     *
     * @param field database field whose value needs to be fetched
     * @return object representing the database value
     */
    private Object getFieldValue(DbField field)
    {
        Object returnVal = null;
        switch ((SaveableField) field)
        {
            case DT_APP_0_PACKAGE:
                // The package name is written only on SDK level M or lower; higher levels store
                // null.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    returnVal = packageName;
                break;
            case DT_APP_0_TOT_RX_BYTES:
                // Totals come straight from the end snapshot, only up to LOLLIPOP. The packet
                // columns also need HONEYCOMB_MR1 or higher.
                returnVal =
                    getTotal(SaveableField.DT_APP_0_TOT_RX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_TOT_RX_PACKETS:
                returnVal =
                    getTotal(SaveableField.DT_APP_0_TOT_RX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_TOT_TX_BYTES:
                returnVal =
                    getTotal(SaveableField.DT_APP_0_TOT_TX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_TOT_TX_PACKETS:
                returnVal =
                    getTotal(SaveableField.DT_APP_0_TOT_TX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_INTERVAL:
                // endTime null means recordEnd has not run. For example, start 10000 and end 15000
                // give 5000 ms.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    if (endTime != null)
                        returnVal = endTime - startTime;
                break;
            case DT_APP_0_DELTA_RX_BYTES:
                // Each delta is the end minus the start of the matching TOT counter. For example,
                // end rx bytes 400 minus start 100 gives 300.
                returnVal =
                    getDelta(SaveableField.DT_APP_0_TOT_RX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_RX_PACKETS:
                returnVal =
                    getDelta(SaveableField.DT_APP_0_TOT_RX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_TX_BYTES:
                returnVal =
                    getDelta(SaveableField.DT_APP_0_TOT_TX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_TX_PACKETS:
                returnVal =
                    getDelta(SaveableField.DT_APP_0_TOT_TX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
        }
        return returnVal;
    }

    private Long getDelta(SaveableField intendedField, Integer minCompatibleVersion, Integer maxCompatibleVersion)
    {
        // A null bound is not checked, so a null minimum with a LOLLIPOP maximum accepts every
        // level up to LOLLIPOP.
        if (
            (minCompatibleVersion == null || Build.VERSION.SDK_INT >= minCompatibleVersion) &&
                (maxCompatibleVersion == null || Build.VERSION.SDK_INT <= maxCompatibleVersion)
            )
        {
            // Returns null when either snapshot is missing, which happens when recordEnd never ran
            // or no uid was selected.
            if (startUsage != null && endUsage != null)
                return endUsage.get(intendedField.name()) - startUsage.get(intendedField.name());
            else
                return null;
        } else
            return null;
    }

    private Long getTotal(SaveableField intendedField, Integer minCompatibleVersion, Integer maxCompatibleVersion)
    {
        if ((minCompatibleVersion == null || Build.VERSION.SDK_INT >= minCompatibleVersion) &&
            (maxCompatibleVersion == null || Build.VERSION.SDK_INT <= maxCompatibleVersion))
        {
            // Reads only endUsage; a key missing from that map also yields null.
            if (endUsage != null)
                return endUsage.get(intendedField.name());
            else
                return null;
        } else
            return null;
    }
}
