/*
 * Snapshots the device's active subscriptions and, when given a TelephonyManager, one SIM's
 * SubscriptionInfo, then flattens both into database columns. Both constructors run
 * loadSubscriptions for the active count and the MCC/MNC JSON list. The two-argument constructor
 * also resolves the SIM's SubscriptionInfo through MultiSimUtils and keeps its id. Both saveTo
 * variants walk SaveableField through getFieldValue. The static helpers hand the same enum to
 * DbUtils, so the written values and the column definitions come from one list.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.MultiSimUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionMeasurementResult implements Saveable, SessionSaveable {

    private static final String tag = SubscriptionMeasurementResult.class.getSimpleName();
    /**
     * This stays null unless at least one active subscription was read; getFieldValue writes it as
     * "".
     */
    private String mccMncList;
    /**
     * This stays 0 when the manager is null or READ_PHONE_STATE is not granted.
     */
    private int activeCount;
    private List<SubscriptionInfo> subscriptionInfos;
    /**
     * This is set only by the per-SIM constructor on API 22+ and stays null when MultiSimUtils
     * finds no info. Every SB_* field from SB_DATA_ROAMING onward then saves as null.
     */
    private SubscriptionInfo subscriptionInfo;
    /**
     * A null value makes the four SB_IS_* fields save as null instead of false.
     */
    private Integer subscriptionId;

    public SubscriptionMeasurementResult(SubscriptionManager subscriptionManager) {
        loadSubscriptions(subscriptionManager);
    }

    public SubscriptionMeasurementResult(SubscriptionManager subscriptionManager, TelephonyManager telephonyManager) {
        loadSubscriptions(subscriptionManager);
        // SubscriptionInfo and getSubscriptionId exist only from API 22 (LOLLIPOP_MR1), which is
        // why this guard is here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionInfo = MultiSimUtils.getSubscriptionInfo(telephonyManager);
            if (subscriptionInfo != null) {
                subscriptionId = subscriptionInfo.getSubscriptionId();
            }
        }
    }

    /**
     * TargetApi only silences lint. The callers in SubscriptionMeasurement construct this class
     * only on API 22+.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void loadSubscriptions(SubscriptionManager subscriptionManager) {
        // Both conditions must hold before anything is read; otherwise activeCount stays 0 and
        // mccMncList stays null.
        if (subscriptionManager != null && ContextCompat.checkSelfPermission(RaltaTiaNdcSdk.context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            activeCount = subscriptionManager.getActiveSubscriptionInfoCount();
            List<String> mccMncs = new ArrayList<>();
            subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
            // The platform can return null here even after a count was read. The early return
            // keeps activeCount but leaves mccMncList null.
            if(subscriptionInfos == null){
                XLog.d(tag,"Subs info is null");
                return;
            }
            for (SubscriptionInfo subInfo : subscriptionInfos) {
                // MCC and MNC are ints concatenated as decimal text. For example, MCC 310 with MNC
                // 260 gives "310260", and MCC 262 with MNC 1 gives "2621".
                mccMncs.add(subInfo.getMcc() + "" + subInfo.getMnc());
            }
            if (mccMncs.size() > 0) {
                // This serialises to a JSON array of strings, such as ["310260","2621"].
                mccMncList = new JSONArray(mccMncs).toString();
            }
            // Only the joined summary is kept. The field no longer holds the SubscriptionInfo
            // entries once this method returns.
            subscriptionInfos.clear();
        }
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {
        // Every enum constant is written, so the keys always match the columns from
        // getColumnNames.
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }
        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * This uses the same SaveableField list as saveTo, so upgrade statements and written values
     * stay in step.
     */
    public static List<String> getColumnNamesWithRange(int newVersion, int oldVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // The column name is the field name with the session point's abbreviation appended
            // directly after it.
            DbUtils.putValue(contentValues, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }
        return contentValues;
    }

    /**
     * The field is cast to this class's SaveableField, so a DbField of any other type throws
     * ClassCastException.
     */
    public Object getFieldValue(DbField field) {
        switch ((SaveableField) field) {
            case SB_ACTIVE_COUNT:
                return activeCount;
            case SB_MCCMNC_LIST:
                return mccMncList == null ? "" : mccMncList;
            case SB_ID:
                return subscriptionId;
                /* Api 24 required fields */
            case SB_IS_DEFAULT_SIM:
                if (isApi24OrLater()) {
                    // The int returned by getDefaultSubscriptionId is compared with the unboxed
                    // subscriptionId, so values are compared and not references. For example, a
                    // default id of 1 and a subscriptionId of 1 give true. These static getters
                    // exist from API 24, which is why they are guarded.
                    return subscriptionId == null ? null : SubscriptionManager.getDefaultSubscriptionId() == subscriptionId;
                }
                return null;
            case SB_IS_VOICE_SIM:
                if (isApi24OrLater()) {
                    return subscriptionId == null ? null : SubscriptionManager.getDefaultVoiceSubscriptionId() == subscriptionId;
                }
                return null;
            case SB_IS_DATA_SIM:
                if (isApi24OrLater()) {
                    return subscriptionId == null ? null : SubscriptionManager.getDefaultDataSubscriptionId() == subscriptionId;
                }
                return null;
            case SB_IS_SMS_SIM:
                if (isApi24OrLater()) {
                    return subscriptionId == null ? null : SubscriptionManager.getDefaultSmsSubscriptionId() == subscriptionId;
                }
                return null;
            case SB_DATA_ROAMING:
                // getDataRoaming returns an int, which matches the Integer type declared for this
                // column.
                return subscriptionInfo == null ? null : subscriptionInfo.getDataRoaming();
            case SB_CARRIER_NAME:
                return subscriptionInfo == null ? null : subscriptionInfo.getCarrierName();
            case SB_DISPLAY_NAME:
                return subscriptionInfo == null ? null : subscriptionInfo.getDisplayName();
            case SB_NETWORK_ID:
                // This uses the same MCC and MNC concatenation as the entries in SB_MCCMNC_LIST.
                return subscriptionInfo == null ? null : (subscriptionInfo.getMcc() + "" + subscriptionInfo.getMnc());
            case SB_SLOT_INDEX:
                return subscriptionInfo == null ? null : subscriptionInfo.getSimSlotIndex();
            default:
                return null;
        }
    }

    private static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Each constant carries a version number and the Java type passed to DbUtils. The constants
     * tagged 3021000 are exactly those filled only by the per-SIM constructor.
     */
    public enum SaveableField implements DbField {
        SB_ACTIVE_COUNT(3000000, Integer.class),
        SB_MCCMNC_LIST(3000000, JSONObject.class),
        SB_ID(3021000, Integer.class),
        SB_IS_DEFAULT_SIM(3021000, Boolean.class),
        SB_IS_VOICE_SIM(3021000, Boolean.class),
        SB_IS_DATA_SIM(3021000, Boolean.class),
        SB_IS_SMS_SIM(3021000, Boolean.class),
        SB_DATA_ROAMING(3021000, Integer.class),
        SB_CARRIER_NAME(3021000, String.class),
        SB_DISPLAY_NAME(3021000, String.class),
        SB_NETWORK_ID(3021000, String.class),
        SB_SLOT_INDEX(3021000, Integer.class);

        int version;
        Class type;


        SaveableField(int version, Class type) {
            this.version = version;
            this.type = type;
        }

        @Override
        public String getName() {
            // The column name is the constant's own name, so renaming a constant renames its
            // database column.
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
