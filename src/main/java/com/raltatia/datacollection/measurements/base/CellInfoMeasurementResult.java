/*
 * Captures a snapshot of the phone's telephony state and turns it into one set of database
 * columns. The constructor reads, once, the serving cell location, network type, call and data
 * state, operator strings and two system settings. updateFromCellInfo can then be called with a
 * cell list to fill per-technology identity and signal values from registered cells that match the
 * active subscription. saveTo and getFieldValue turn every SaveableField into a column value, and
 * the static column helpers build schema statements from the same enum. Most per-technology values
 * come out as null unless their registered or location-known flag was set.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.MultiSimUtils;
import com.raltatia.datacollection.utils.NetworkTypeUtils;
import com.raltatia.datacollection.utils.PermissionUtils;
import com.raltatia.datacollection.utils.XLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CellInfoMeasurementResult implements Saveable, SessionSaveable {
    private static final String TAG = CellInfoMeasurementResult.class.getSimpleName();
    /**
     * Primitive fields default to zero, so a zero here is only meaningful when the matching
     * registered or location-known flag is true; getFieldValue uses those flags to return null
     * instead.
     */
    private int gsmDbm;
    private int gsmLevel;
    /**
     * Set as soon as updateFromCellInfo sees any cell, registered or not; it stays false if that
     * method is never called or gets an empty list.
     */
    private boolean cellInfoPopulated;
    private boolean lteRegistered;
    private int lteCi;
    private int lteMcc;
    private int lteMnc;
    private int ltePci;
    private int lteTac;
    /**
     * Boxed so it stays null below API 24 or when no LTE cell was kept; getFieldValue returns it
     * without checking lteRegistered.
     */
    private Integer lteEarfcn;
    private int lteAsu;
    private int lteDbm;
    private int lteLevel;
    private int lteTimingAdvance;
    private boolean wcdmaRegistered;
    private int wcdmaCid;
    private int wcdmaLac;
    private int wcdmaMnc;
    private int wcdmaPsc;
    /**
     * Boxed for the same reason as lteEarfcn: null below API 24 or with no kept WCDMA cell, and
     * returned without a registered check.
     */
    private Integer wcdmaUarfcnValue;
    private int wcdmaAsu;
    private int wcdmaDbm;
    private int wcdmaLevel;
    private boolean cdmaRegistered;
    private int csCdmaAsu;
    private int csCdmaDbm;
    private int csCdmaEcio;
    private int csCdmaLevel;
    private int csEvdoDbm;
    private int csEvdoEcio;
    private int csEvdoLevel;
    private int csEvdoSnr;
    private int gsmCid;
    private int gsmLac;
    private int gsmMcc;
    private int gsmMnc;
    /**
     * gsmArfcn and gsmBsic are only assigned on API 24+, so they stay null on older devices
     * whatever the registration state.
     */
    private Integer gsmArfcn;
    private Integer gsmBsic;
    private boolean gsmRegistered;
    private int csGsmAsu;
    private int cdmaBsid;
    private int cdmaLat;
    private int cdmaLng;
    private int cdmaNetId;
    private int cdmaSysId;
    /**
     * Set only by the constructor, from the CellLocation type, and these two flags gate the CDMA
     * location and GSM CID/LAC columns even after updateFromCellInfo overwrites those values.
     */
    private boolean cdmaLocationKnown;
    private boolean gsmLocationKnown;
    private int wcdmaMcc;
    private CellLocation cellLocation;
    /**
     * The final fields are read once in the constructor, so later changes in telephony state are
     * not reflected in this object.
     */
    private final int networkTypeInt;
    private final Integer voiceNetworkType;
    private final int callState;
    private final boolean networkRoaming;
    private final int dataState;
    private final int dataActivity;
    private final String networkOperator;
    private final String simOperator;
    private final String networkOperatorName;
    private final String simOperatorName;
    /**
     * Boxed so a missing setting is stored as null rather than a misleading number.
     */
    private Integer preferredNetworkMode;
    /**
     * Stays null below API 21, because it is only read on Lollipop and later.
     */
    private Boolean dataEnabled;
    /**
     * Kept so updateFromCellInfo can look up the active subscription after construction.
     */
    private TelephonyManager telephonyManager;

    /**
     * Reads everything eagerly; RaltaTiaNdcSdk.context must already be set because the settings
     * lookups go through its content resolver.
     */
    public CellInfoMeasurementResult(TelephonyManager telephonyManager) {
        cellLocation = null;
        this.telephonyManager = telephonyManager;
        // Without location permission cellLocation stays null, so neither cdmaLocationKnown nor
        // gsmLocationKnown is set and those columns come out null.
        if (PermissionUtils.hasLocationPermission()) {
            try {
                cellLocation = telephonyManager.getCellLocation();
            } catch (SecurityException e) {
                XLog.logException(TAG, e, "CellInfoMeasurementResult() SecurityException - this should not happen.");
            }
        }

        networkTypeInt = telephonyManager.getNetworkType();

        // The voice network type is fetched by reflection. Without READ_PHONE_STATE the value is
        // 0, while a failed reflective call leaves it null, so the two cases can be told apart in
        // the stored data.
        if (PermissionUtils.hasReadPhoneStatePermission()) {
            voiceNetworkType = invokeIntegerMethod(telephonyManager, "getVoiceNetworkType");
        } else
            voiceNetworkType = 0;

        callState = telephonyManager.getCallState();
        networkRoaming = telephonyManager.isNetworkRoaming();
        dataState = telephonyManager.getDataState();
        dataActivity = telephonyManager.getDataActivity();
        networkOperator = telephonyManager.getNetworkOperator();
        simOperator = telephonyManager.getSimOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        simOperatorName = telephonyManager.getSimOperatorName();

        // Settings.Secure is tried first. When it throws SettingNotFoundException, Settings.Global
        // is tried on API 17 and later. If both fail, or the device is older, the value is null.
        try {
            preferredNetworkMode = Settings.Secure.getInt(RaltaTiaNdcSdk.context.getContentResolver(), "preferred_network_mode");
        } catch (Settings.SettingNotFoundException e) {
            XLog.logException(TAG, e);
            preferredNetworkMode = null;
        }

        if (preferredNetworkMode == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                preferredNetworkMode = Settings.Global.getInt(RaltaTiaNdcSdk.context.getContentResolver(), "preferred_network_mode");
            } catch (Settings.SettingNotFoundException e) {
                preferredNetworkMode = null;
                XLog.logException(TAG, e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The default of 0 makes an absent mobile_data setting read as false rather than
            // throw; only the value 1 counts as enabled.
            dataEnabled = Settings.Global.getInt(RaltaTiaNdcSdk.context.getContentResolver(), "mobile_data", 0) == 1;
        }

        // instanceof is false for null, so a missing location leaves both flags false. At most one
        // branch runs, because a location is either CDMA or GSM.
        if (cellLocation instanceof CdmaCellLocation) {
            cdmaLocationKnown = true;
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            cdmaBsid = cdmaCellLocation.getBaseStationId();
            cdmaLat = cdmaCellLocation.getBaseStationLatitude();
            cdmaLng = cdmaCellLocation.getBaseStationLongitude();
            cdmaNetId = cdmaCellLocation.getNetworkId();
            cdmaSysId = cdmaCellLocation.getSystemId();
        } else if (cellLocation instanceof GsmCellLocation) {
            gsmLocationKnown = true;
            final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            gsmCid = gsmCellLocation.getCid();
            gsmLac = gsmCellLocation.getLac();
        }
    }

    /**
     * Accumulates into this instance. Calling it again merges a further list into the values
     * already held, and a null list throws NullPointerException at the loop.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateFromCellInfo(List<CellInfo> cellInfoList) {
        // -1 means the subscription is unknown: it stays so below API 24 or when no active
        // subscription is found, and isDifferentNetwork then accepts every cell.
        int mcc = -1;
        int selectedMnc = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionInfo activeSubscriptionInfo = MultiSimUtils.getSubscriptionInfo(this.telephonyManager);
            if (activeSubscriptionInfo != null) {
                mcc = activeSubscriptionInfo.getMcc();
                selectedMnc = activeSubscriptionInfo.getMnc();
            }
        }

        for (CellInfo cellInfo : cellInfoList) {
            cellInfoPopulated = true;
            // Only registered (serving) cells are used; neighbour entries only set
            // cellInfoPopulated.
            if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered()) {
                CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                // Example: subscription 262/01 with an LTE cell reporting 262/02 skips the cell,
                // while with mcc -1 the cell is always kept.
                if (isDifferentNetwork(mcc, selectedMnc, cellIdentityLte.getMcc(), cellIdentityLte.getMnc())) {
                    continue;
                }
                // Before API 24 only the first registered cell of each type is kept
                if (lteRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    continue;
                }
                // On API 24 and later the keep-first guard is off, so each matching registered LTE
                // cell overwrites the previous one and the last in the list wins.
                lteRegistered = true;
                lteCi = cellIdentityLte.getCi();
                ltePci = cellIdentityLte.getPci();
                lteTac = cellIdentityLte.getTac();
                lteMnc = cellIdentityLte.getMnc();
                lteMcc = cellIdentityLte.getMcc();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lteEarfcn = cellIdentityLte.getEarfcn();
                }
                CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                lteAsu = cellSignalStrengthLte.getAsuLevel();
                lteDbm = cellSignalStrengthLte.getDbm();
                lteLevel = cellSignalStrengthLte.getLevel();
                lteTimingAdvance = cellSignalStrengthLte.getTimingAdvance();
            } else if (cellInfo instanceof CellInfoCdma && cellInfo.isRegistered()) {
                if (cdmaRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    continue;
                }
                cdmaRegistered = true;
                CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                // These overwrite the values taken from CdmaCellLocation in the constructor, but
                // the CDMA location columns are still emitted only when cdmaLocationKnown is true.
                cdmaBsid = cellIdentityCdma.getBasestationId();
                cdmaSysId = cellIdentityCdma.getSystemId();
                cdmaNetId = cellIdentityCdma.getNetworkId();
                cdmaLat = cellIdentityCdma.getLatitude();
                cdmaLng = cellIdentityCdma.getLongitude();
                CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                csCdmaAsu = cellSignalStrengthCdma.getAsuLevel();
                csCdmaDbm = cellSignalStrengthCdma.getCdmaDbm();
                csCdmaEcio = cellSignalStrengthCdma.getCdmaEcio();
                csCdmaLevel = cellSignalStrengthCdma.getCdmaLevel();
                csEvdoDbm = cellSignalStrengthCdma.getEvdoDbm();
                csEvdoEcio = cellSignalStrengthCdma.getEvdoEcio();
                csEvdoLevel = cellSignalStrengthCdma.getEvdoLevel();
                csEvdoSnr = cellSignalStrengthCdma.getEvdoSnr();
            } else if (cellInfo instanceof CellInfoGsm && cellInfo.isRegistered()) {
                CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                if (isDifferentNetwork(mcc, selectedMnc, cellIdentityGsm.getMcc(), cellIdentityGsm.getMnc())) {
                    continue;
                }
                if (gsmRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    continue;
                }
                gsmRegistered = true;
                // gsmCid and gsmLac overwrite the constructor's values, yet GSM_CID and GSM_LAC
                // are gated by gsmLocationKnown, not gsmRegistered.
                gsmCid = cellIdentityGsm.getCid();
                gsmLac = cellIdentityGsm.getLac();
                gsmMcc = cellIdentityGsm.getMcc();
                gsmMnc = cellIdentityGsm.getMnc();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gsmArfcn = cellIdentityGsm.getArfcn();
                    gsmBsic = cellIdentityGsm.getBsic();
                }
                CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                csGsmAsu = cellSignalStrengthGsm.getAsuLevel();
                gsmDbm = cellSignalStrengthGsm.getDbm();
                gsmLevel = cellSignalStrengthGsm.getLevel();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1
                    && cellInfo instanceof CellInfoWcdma && cellInfo.isRegistered()) {
                // The check for an API level above 17 guards the CellInfoWcdma type, which only
                // exists from API 18, matching addWcdmaCell's target annotation.
                addWcdmaCell((CellInfoWcdma) cellInfo, mcc, selectedMnc);
            }
        }
    }

    // True when a subscription MCC/MNC is known and the cell belongs to another network
    private boolean isDifferentNetwork(int mcc, int mnc, int cellMcc, int cellMnc) {
        // All three must hold for a skip. Example: subscription 310/260 with a cell reporting
        // 310/410 gives true because the MNC differs, and any call with mcc -1 gives false.
        return mcc != -1 && mnc != -1 && (mcc != cellMcc || mnc != cellMnc);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void addWcdmaCell(CellInfoWcdma cellInfoWcdma, int mcc, int mnc) {
        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
        if (isDifferentNetwork(mcc, mnc, cellIdentityWcdma.getMcc(), cellIdentityWcdma.getMnc())) {
            return;
        }
        if (!wcdmaRegistered || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wcdmaRegistered = true;
            wcdmaCid = cellIdentityWcdma.getCid();
            wcdmaLac = cellIdentityWcdma.getLac();
            wcdmaMcc = cellIdentityWcdma.getMcc();
            wcdmaMnc = cellIdentityWcdma.getMnc();
            wcdmaPsc = cellIdentityWcdma.getPsc();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wcdmaUarfcnValue = cellIdentityWcdma.getUarfcn();
            }
            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
            wcdmaAsu = cellSignalStrengthWcdma.getAsuLevel();
            wcdmaDbm = cellSignalStrengthWcdma.getDbm();
            wcdmaLevel = cellSignalStrengthWcdma.getLevel();
        }
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        for (SaveableField dbField : SaveableField.values()) {
            DbUtils.putValue(contentValues, dbField.getName(), getFieldValue(dbField));
        }
        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint) {
        for (SaveableField dbField : SaveableField.values()) {
            DbUtils.putValue(contentValues, dbField.getName() + sessionPoint.getAbbreviation(), getFieldValue(dbField));
        }
        return contentValues;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int newVersion, int oldVersion, String tableName, DbUtils.AddSuffixes addSuffixes) {
        // Uses the same enum that saveTo iterates, so the upgrade statements and the saved columns
        // stay in step; each constant's version is handed to DbUtils with it.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), addSuffixes);
    }

    public static String getAllColumnNames(DbUtils.AddSuffixes addSuffixes) {
        // Builds the column definitions from the full enum, so the table layout matches what
        // saveTo writes.
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    /**
     * Casts to SaveableField, so any other DbField throws ClassCastException and a null one throws
     * NullPointerException in the switch. Flag-gated cases return null when their flag is false,
     * and primitives are boxed on assignment.
     */
    public Object getFieldValue(DbField dbField) {
        Object fieldObject = null;
        switch ((SaveableField) dbField) {
            case CI_POPULATED:
                fieldObject = Boolean.valueOf(cellInfoPopulated);
                break;
            case CDMA_BSID:
                if (cdmaLocationKnown) {
                    fieldObject = cdmaBsid;
                }
                break;
            case CDMA_LAT:
                if (cdmaLocationKnown) {
                    fieldObject = cdmaLat;
                }
                break;
            case CDMA_LNG:
                if (cdmaLocationKnown) {
                    fieldObject = cdmaLng;
                }
                break;
            case CDMA_NET_ID:
                if (cdmaLocationKnown) {
                    fieldObject = cdmaNetId;
                }
                break;
            case CDMA_SYS_ID:
                if (cdmaLocationKnown) {
                    fieldObject = cdmaSysId;
                }
                break;
            case CS_CDMA_ASU:
                if (cdmaRegistered) {
                    fieldObject = csCdmaAsu;
                }
                break;
            case CS_CDMA_DBM:
                if (cdmaRegistered) {
                    fieldObject = csCdmaDbm;
                }
                break;
            case CS_CDMA_ECIO:
                if (cdmaRegistered) {
                    fieldObject = csCdmaEcio;
                }
                break;
            case CS_CDMA_LEVEL:
                if (cdmaRegistered) {
                    fieldObject = csCdmaLevel;
                }
                break;
            case CS_EVDO_DBM:
                if (cdmaRegistered) {
                    fieldObject = csEvdoDbm;
                }
                break;
            case CS_EVDO_ECIO:
                if (cdmaRegistered) {
                    fieldObject = csEvdoEcio;
                }
                break;
            case CS_EVDO_LEVEL:
                if (cdmaRegistered) {
                    fieldObject = csEvdoLevel;
                }
                break;
            case CS_EVDO_SNR:
                if (cdmaRegistered) {
                    fieldObject = csEvdoSnr;
                }
                break;
            case GSM_CID:
                if (gsmLocationKnown) {
                    fieldObject = gsmCid;
                }
                break;
            case GSM_LAC:
                if (gsmLocationKnown) {
                    fieldObject = gsmLac;
                }
                break;
            case GSM_MCC:
                if (gsmRegistered) {
                    fieldObject = gsmMcc;
                }
                break;
            case GSM_MNC:
                if (gsmRegistered) {
                    fieldObject = gsmMnc;
                }
                break;
            case GSM_ARFCN:
                // Returned without a gsmRegistered check, because the boxed field is already null
                // when nothing was assigned.
                fieldObject = gsmArfcn;
                break;
            case GSM_BSIC:
                fieldObject = gsmBsic;
                break;
            case CS_GSM_ASU:
                if (gsmRegistered) {
                    fieldObject = csGsmAsu;
                }
                break;
            case CS_GSM_DBM:
                if (gsmRegistered) {
                    fieldObject = gsmDbm;
                }
                break;
            case CS_GSM_LEVEL:
                if (gsmRegistered) {
                    fieldObject = gsmLevel;
                }
                break;
            case LTE_CI:
                if (lteRegistered) {
                    fieldObject = lteCi;
                }
                break;
            case LTE_PCI:
                if (lteRegistered) {
                    fieldObject = ltePci;
                }
                break;
            case LTE_TAC:
                if (lteRegistered) {
                    fieldObject = lteTac;
                }
                break;
            case LTE_MCC:
                if (lteRegistered) {
                    fieldObject = lteMcc;
                }
                break;
            case LTE_MNC:
                if (lteRegistered) {
                    fieldObject = lteMnc;
                }
                break;
            case LTE_EARFCN:
                fieldObject = lteEarfcn;
                break;
            case CS_LTE_ASU:
                if (lteRegistered) {
                    fieldObject = lteAsu;
                }
                break;
            case CS_LTE_DBM:
                if (lteRegistered) {
                    fieldObject = lteDbm;
                }
                break;
            case CS_LTE_LEVEL:
                if (lteRegistered) {
                    fieldObject = lteLevel;
                }
                break;
            case CS_LTE_TIMING_ADVANCE:
                if (lteRegistered) {
                    fieldObject = lteTimingAdvance;
                }
                break;
            case WCDMA_CID:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaCid;
                }
                break;
            case WCDMA_LAC:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaLac;
                }
                break;
            case WCDMA_MCC:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaMcc;
                }
                break;
            case WCDMA_MNC:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaMnc;
                }
                break;
            case WCDMA_PSC:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaPsc;
                }
                break;
            case WCDMA_UARFCN:
                fieldObject = wcdmaUarfcnValue;
                break;
            case CS_WCDMA_ASU:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaAsu;
                }
                break;
            case CS_WCDMA_DBM:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaDbm;
                }
                break;
            case CS_WCDMA_LEVEL:
                if (wcdmaRegistered) {
                    fieldObject = wcdmaLevel;
                }
                break;
            case NETWORK_TYPE_INT:
                fieldObject = networkTypeInt;
                break;
            case NETWORK_TYPE:
                // The network type is stored twice: as the raw int above and as the name
                // NetworkTypeUtils gives for it.
                fieldObject = NetworkTypeUtils.getNetworkTypeName(networkTypeInt);
                break;
            case CALL_STATE:
                fieldObject = callState;
                break;
            case DATA_ENABLED:
                // May be null below API 21, unlike the other state values, which are always
                // present.
                fieldObject = dataEnabled;
                break;
            case DATA_STATE:
                fieldObject = dataState;
                break;
            case DATA_ACTIVITY:
                fieldObject = dataActivity;
                break;
            case IS_NETWORK_ROAMING:
                fieldObject = networkRoaming;
                break;
            case NETWORK_ID:
                fieldObject = networkOperator;
                break;
            case NETWORK_ID_SIM:
                fieldObject = simOperator;
                break;
            case NETWORK_NAME:
                fieldObject = networkOperatorName;
                break;
            case NETWORK_NAME_SIM:
                fieldObject = simOperatorName;
                break;
            case PREFERRED_NETWORK_MODE:
                // Null when neither settings table held the value.
                fieldObject = preferredNetworkMode;
                break;
            case VOICE_NETWORK_TYPE_INT:
                // Null when the reflective call failed, and 0 when the phone-state permission was
                // missing.
                fieldObject = voiceNetworkType;
                break;
        }
        return fieldObject;
    }

    /**
     * Looks up a public no-argument method by name and invokes it. Method.invoke boxes an int
     * return, and every failure, including a failed cast, is logged and turned into null.
     */
    private Integer invokeIntegerMethod(TelephonyManager telephonyManager, String methodName) {
        try {
            Method method = TelephonyManager.class.getMethod(methodName);
            return (Integer) method.invoke(telephonyManager);
        } catch (NoSuchMethodException e) {
            XLog.logException(TAG, e);
        } catch (InvocationTargetException e) {
            XLog.logException(TAG, e);
        } catch (IllegalAccessException e) {
            XLog.logException(TAG, e);
        } catch (Exception e) {
            XLog.logException(TAG, e);
        }
        return null;
    }

    /**
     * Each constant is one column: the int is returned by getVersion for DbUtils schema upgrades,
     * and the Class is the value type. A new constant also needs a case in getFieldValue,
     * otherwise the switch matches nothing and its value is always null.
     */
    public enum SaveableField implements DbField {
        CI_POPULATED(3000000, Boolean.class), CDMA_LAT(3000000, Integer.class), CDMA_LNG(3000000, Integer.class), CDMA_NET_ID(3000000, Integer.class), CDMA_SYS_ID(3000000, Integer.class), CDMA_BSID(3000000, Integer.class), CS_CDMA_ASU(3000000, Integer.class), CS_CDMA_DBM(3000000, Integer.class), CS_CDMA_ECIO(3000000, Integer.class), CS_CDMA_LEVEL(3000000, Integer.class), CS_EVDO_DBM(3000000, Integer.class), CS_EVDO_ECIO(3000000, Integer.class), CS_EVDO_LEVEL(3000000, Integer.class), CS_EVDO_SNR(3000000, Integer.class), GSM_CID(3000000, Integer.class), GSM_LAC(3000000, Integer.class), GSM_MCC(3000000, Integer.class), GSM_MNC(3000000, Integer.class), GSM_ARFCN(3016000, Integer.class), GSM_BSIC(3016000, Integer.class), CS_GSM_ASU(3000000, Integer.class), CS_GSM_DBM(3000000, Integer.class), CS_GSM_LEVEL(3000000, Integer.class), LTE_CI(3000000, Integer.class), LTE_MCC(3000000, Integer.class), LTE_MNC(3000000, Integer.class), LTE_PCI(3000000, Integer.class), LTE_TAC(3000000, Integer.class), LTE_EARFCN(3016000, Integer.class), CS_LTE_ASU(3000000, Integer.class), CS_LTE_DBM(3000000, Integer.class), CS_LTE_LEVEL(3000000, Integer.class), CS_LTE_TIMING_ADVANCE(3000000, Integer.class), WCDMA_CID(3000000, Integer.class), WCDMA_LAC(3000000, Integer.class), WCDMA_MCC(3000000, Integer.class), WCDMA_MNC(3000000, Integer.class), WCDMA_PSC(3000000, Integer.class), WCDMA_UARFCN(3016000, Integer.class), CS_WCDMA_ASU(3000000, Integer.class), CS_WCDMA_DBM(3000000, Integer.class), CS_WCDMA_LEVEL(3000000, Integer.class), NETWORK_TYPE_INT(3000000, Integer.class), NETWORK_TYPE(3000000, String.class), CALL_STATE(3000000, Integer.class), DATA_ENABLED(3024000, Boolean.class), DATA_STATE(3000000, Integer.class), DATA_ACTIVITY(3000000, Integer.class), IS_NETWORK_ROAMING(3000000, Integer.class), NETWORK_ID(3000000, String.class), NETWORK_ID_SIM(3000000, String.class), NETWORK_NAME(3000000, String.class), NETWORK_NAME_SIM(3000000, String.class), PREFERRED_NETWORK_MODE(3012000, Integer.class), VOICE_NETWORK_TYPE_INT(3014000, Integer.class);

        final int version;
        final Class type;

        @Override
        public String getName() {
            // Column names are the constant names, so renaming a constant renames its column.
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

        SaveableField(int version, Class type) {
            this.version = version;
            this.type = type;
        }
    }
}
