/*
 * Snapshots the current WifiInfo and DhcpInfo when it is constructed and turns them into database
 * column values, one per SaveableField constant. Both saveTo forms walk every constant, ask
 * getFieldValue for its value and put it into a ContentValues under the constant's name; the
 * session form adds a session-point suffix. Fields that describe the access point, not the link,
 * come from the platform's Wi-Fi scan results. initialiseScan reads those lazily and picks the
 * entry for the connected BSSID. The static column methods give the same constants to DbUtils for
 * table creation and upgrades.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PermissionUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;

public class CurrentWifiMeasurementResult implements Saveable, SessionSaveable {

    private static final String logTag = CurrentWifiMeasurementResult.class.getSimpleName();

    /**
     * Used only by initialiseScan to read scan results; connection and DHCP data are captured once
     * in the constructor.
     */
    private WifiManager wifiManager;
    private WifiInfo connectionInfo;
    private MeasurementInstruction instruction;
    private DhcpInfo dhcpInfo;

    /**
     * Each constant names a column and gives DbUtils its Java type and a version number; getName
     * returns the constant's own name as the column name. WF_SCAN_AGE carries a higher version
     * number than the others.
     */
    public enum SaveableField implements DbField {
        WF_BSSID(3000000, String.class),
        WF_FREQ(3000000, Integer.class),
        WF_SSID(3000000, String.class),
        WF_HIDDEN_SSID(3000000, Boolean.class),
        WF_LINK_SPD(3000000, Integer.class),
        WF_RSSI(3000000, Integer.class),
        WF_MAC_ADDRESS(3000000, String.class),
        WF_IP(3000000, Integer.class),
        WF_SUPPLICANT_STATE(3000000, String.class),
        DHCP_DNS1(3000000, Integer.class),
        DHCP_DNS2(3000000, Integer.class),
        DHCP_GATEWAY(3000000, Integer.class),
        DHCP_IP(3000000, Integer.class),
        DHCP_LEASE_DUR(3000000, Integer.class),
        DHCP_NETMASK(3000000, Integer.class),
        DHCP_SERVER_ADDR(3000000, Integer.class),
        WF_CAPABILITIES(3000000, String.class),
        WF_CENTER_FQ_0(3000000, Integer.class),
        WF_CENTER_FQ_1(3000000, Integer.class),
        WF_CHANNEL_WD(3000000, Integer.class),
        WF_FQ(3000000, Integer.class),
        WF_80211MC(3000000, Boolean.class),
        WF_PASSPOINT(3000000, Boolean.class),
        WF_LEVEL(3000000, Integer.class),
        WF_OPERATOR_NAME(3000000, String.class),
        WF_VENUE_NAME(3000000, String.class),
        WF_SCAN_AGE(3020000, Long.class),;

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }

        Class type;
        int versionNumber;

        SaveableField(int version_number, Class type) {
            this.versionNumber = version_number;
            this.type = type;
        }
    }

    // we can only get scan results if we have permission.
    private boolean scanned = false;
    /**
     * The scan entry whose BSSID equals the connected BSSID. It stays null when there is no
     * permission, no list or no match.
     */
    private ScanResult scanResult;

    /**
     * Connection and DHCP info are read here, so saved values reflect the moment perform ran, not
     * the moment of saving.
     */
    public CurrentWifiMeasurementResult(WifiManager wifiManager, MeasurementInstruction instruction) {
        this.wifiManager = wifiManager;
        // Without a WifiManager there is no connection info, so every field is null.
        this.connectionInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        this.dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        this.instruction = instruction;
    }

    /**
     * Reads the scan list at most once per result, and the first entry whose BSSID equals the
     * connected BSSID wins. It is only called from getFieldValue inside the connectionInfo null
     * check, so connectionInfo is set here. A SecurityException is logged and leaves the list
     * null, so scanned stays false.
     */
    private void initialiseScan() {

        if (!scanned) {
            List<ScanResult> scanResultList = null;
            if (PermissionUtils.canReadScanResults()) {
                try {
                    scanResultList = wifiManager.getScanResults();
                } catch (SecurityException e) {
                    XLog.logException(logTag, e , "initialiseScan() SecurityException - this should not happen.");
                }
            }
            if (scanResultList != null) {
                for (ScanResult res : scanResultList) {
                    if (res.BSSID.equals(connectionInfo.getBSSID())) {
                        scanResult = res;
                        break;
                    }
                }
                scanned = true;
            }
        }
    }

    /**
     * Save results to database.
     */
    @Override
    public ContentValues saveTo(ContentValues cv) {
        // Every constant is written, null values included; for example the RSSI goes under the
        // column WF_RSSI.
        for (DbField createDbColumn : SaveableField.values()) {
            String columnName = createDbColumn.getName();
            DbUtils.putValue(cv, columnName, getFieldValue(createDbColumn));
        }
        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv,
            MeasurementManager.SessionPoint p) {
        for (DbField createDbColumn : SaveableField.values()) {
            // The session point's abbreviation is appended to every column name, so each field
            // maps to a separate column per session point.
            String columnName = createDbColumn.getName() + p.getAbbreviation();
            DbUtils.putValue(cv, columnName, getFieldValue(createDbColumn));
        }
        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNamesInRange(int newVersion, int oldVersion, String tableName,
            DbUtils.AddSuffixes addSuffixes) {
        // Passes all constants with both version numbers to DbUtils, so the upgrade statements
        // follow the versions declared in SaveableField.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), addSuffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    /**
     * Needs a non-null connectionInfo; getFieldValue only calls it after that check.
     */
    String getSsid() {
        return stripQuotes(connectionInfo.getSSID());
    }

    /**
     * Removes one leading and one trailing double quote only when both are present. For example, a
     * quoted Office becomes Office, while an unquoted name, an empty string or null comes back
     * unchanged.
     */
    static String stripQuotes(String wifiSsid) {
        if (wifiSsid != null && wifiSsid.length() != 0 && wifiSsid.substring(0, 1).equals("\"") && wifiSsid.substring(wifiSsid.length() - 1, wifiSsid.length()).equals("\"")) {
            return wifiSsid.substring(1, wifiSsid.length() - 1);
        }
        return wifiSsid;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Integer getFrequency() {
        // Reads the WifiInfo frequency only above KITKAT_WATCH, that is on Lollipop and later;
        // older releases get null, so the column stays empty.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ? connectionInfo.getFrequency() : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Object getFieldValue(DbField createDbColumn) {
        Object result = null;
        if (connectionInfo != null) {
            switch ((SaveableField) createDbColumn) {
                case WF_BSSID:
                    result = connectionInfo.getBSSID();
                    break;
                case WF_FREQ:
                    result = getFrequency();
                    break;
                case WF_SSID:
                    result = getSsid();
                    break;
                case WF_HIDDEN_SSID:
                    result = connectionInfo.getHiddenSSID();
                    break;
                case WF_LINK_SPD:
                    result = connectionInfo.getLinkSpeed();
                    break;
                case WF_RSSI:
                    result = connectionInfo.getRssi();
                    break;
                case WF_MAC_ADDRESS:
                    result = connectionInfo.getMacAddress();
                    break;
                case WF_IP:
                    result = connectionInfo.getIpAddress();
                    break;
                case WF_SUPPLICANT_STATE:
                    result = connectionInfo.getSupplicantState();
                    break;
                case DHCP_DNS1:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.dns1;
                    }
                    break;
                case DHCP_DNS2:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.dns2;
                    }
                    break;
                case DHCP_GATEWAY:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.gateway;
                    }
                    break;
                case DHCP_IP:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.ipAddress;
                    }
                    break;
                case DHCP_LEASE_DUR:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.leaseDuration;
                    }
                    break;
                case DHCP_NETMASK:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.netmask;
                    }
                    break;
                case DHCP_SERVER_ADDR:
                    if (dhcpInfo != null) {
                        result = dhcpInfo.serverAddress;
                    }
                    break;
                case WF_CAPABILITIES:
                    // The first scan-based field asked for triggers the lazy scan read; later ones
                    // reuse scanResult.
                    initialiseScan();
                    if (scanResult != null) {
                        result = scanResult.capabilities;
                    }
                    break;
                case WF_CENTER_FQ_0:
                    initialiseScan();
                    // These ScanResult fields are read only above LOLLIPOP_MR1, that is on
                    // Marshmallow and later, and are null on older releases.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.centerFreq0;
                        }
                    }
                    break;
                case WF_CENTER_FQ_1:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.centerFreq1;
                        }
                    }
                    break;
                case WF_FQ:
                    initialiseScan();
                    // Frequency from the matching scan entry, unlike WF_FREQ, which comes from
                    // WifiInfo.
                    if (scanResult != null) {
                        result = scanResult.frequency;
                    }
                    break;
                case WF_80211MC:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.is80211mcResponder();
                        }
                    }
                    break;
                case WF_PASSPOINT:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.isPasspointNetwork();
                        }
                    }
                    break;
                case WF_CHANNEL_WD:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.channelWidth;
                        }
                    }
                    break;
                case WF_LEVEL:
                    // WF_LEVEL holds the same WifiInfo RSSI as WF_RSSI, not the scan entry's
                    // level.
                    result = connectionInfo.getRssi();
                    break;
                case WF_OPERATOR_NAME:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.operatorFriendlyName;
                        }
                    }
                    break;
                case WF_VENUE_NAME:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (scanResult != null) {
                            result = scanResult.venueName;
                        }
                    }
                    break;
                case WF_SCAN_AGE:
                    // Milliseconds since the stored last scan time; with none stored, the default
                    // of 0 makes this the current epoch time in milliseconds.
                    result = System.currentTimeMillis() - CurrentWifiMeasurement.getLastScanTime();
                    break;
            }
        }

        return result;
    }
}
