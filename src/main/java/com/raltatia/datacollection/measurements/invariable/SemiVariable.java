/*
 * Builds the version columns for stored rows from one enum: its constants give each column's name,
 * Java type and the release version that added it, and the static helpers hand that list to
 * DbUtils for table definitions, upgrade statements and row values. putVersionValues asks
 * getVersionValue for each constant in declaration order, so every call reads the current values
 * afresh. The two app columns come from the PackageManager through RaltaTiaNdcSdk.context.
 */
package com.raltatia.datacollection.measurements.invariable;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;

/**
 * Values that stay the same for many rows but may change over an installation's life (the SDK,
 * the host app and the OS after an update). They are put on every stored row and sent in the daily
 * report.
 */
public class SemiVariable {
    private static final String TAG = SemiVariable.class.getSimpleName();

    /**
     * Each name is also the column name; the number is the release version in which the column was
     * added.
     */
    public enum SaveableField implements DbField {
        SDK_VERSION(3000000, Integer.class),
        SDK_CLIENT_CODE(3000000, String.class),
        APP_VERSION_CODE(3000000, Long.class),
        APP_VERSION_NAME(3000000, String.class),
        OS_VERSION(3000000, String.class),
        OS_API_LEVEL(3000000, Integer.class);

        final int version;
        /**
         * The Java type of the value getVersionValue returns for this column, for example Long for
         * APP_VERSION_CODE, matching getLongVersionCode.
         */
        final Class type;

        SaveableField(int version, Class type) {
            this.version = version;
            this.type = type;
        }

        @Override
        public String getName() {
            // The constant's own name is the column name, so renaming a constant renames its
            // column.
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

    public static String getColumnNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    public static List<String> getColumnNamesInRange(int newVersion, int oldVersion, String tableName,
                                                     DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), addSuffixes);
    }

    /**
     * Fills and returns the same instance the caller passed in, so the call can be chained.
     */
    public static ContentValues putVersionValues(ContentValues contentValues) {
        for (SaveableField field : SaveableField.values()) {
            DbUtils.putValue(contentValues, field.getName(), getVersionValue(field));
        }
        return contentValues;
    }

    /**
     * Each constant has its own case; a constant added without one gets null from default.
     */
    public static Object getVersionValue(SaveableField field) {
        switch (field) {
            case SDK_VERSION:
                return RaltaTiaNdcSdk.getSdkVersionCode();
            case SDK_CLIENT_CODE:
                return RaltaTiaNdcSdk.getSdkClientCode();
            case APP_VERSION_CODE:
                PackageInfo info = getPackageInfo();
                // Null when the package lookup failed.
                return info == null ? null : info.getLongVersionCode();
            case APP_VERSION_NAME:
                PackageInfo packageInfo = getPackageInfo();
                return packageInfo == null ? null : packageInfo.versionName;
            case OS_VERSION:
                return Build.VERSION.RELEASE;
            case OS_API_LEVEL:
                return Build.VERSION.SDK_INT;
            default:
                return null;
        }
    }

    /**
     * Looks up the host app's own package with no extra flags; any failure, including a null
     * context, is logged and gives null, so the two app columns are stored as null rather than the
     * row failing.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return RaltaTiaNdcSdk.context.getPackageManager()
                    .getPackageInfo(RaltaTiaNdcSdk.context.getPackageName(), 0);
        } catch (Exception e) {
            XLog.e(TAG, e, "getPackageInfo()");
            return null;
        }
    }
}
