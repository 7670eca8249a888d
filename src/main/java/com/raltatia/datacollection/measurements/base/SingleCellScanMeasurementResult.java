/*
 * Turns one cell seen during a cell scan into a database row. A result is built either from a
 * NeighboringCellInfo, whose values are read from it at save time, or from a CellInfo, whose
 * identity and signal values updateFromCellInfo copies into per-technology fields and marks with a
 * seen flag. saveTo walks the SaveableField enum and asks getFieldValue for each column.
 * getFieldValue returns null for any column that does not apply to the recorded source or
 * technology. The static column helpers hand the same enum to DbUtils, so table definitions and
 * upgrades list the same columns that saveTo writes.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;

import com.raltatia.datacollection.measurements.GeneralDbFields;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.NetworkTypeUtils;

import java.util.List;

/**
 * Class that represent measurement result for ~cell scan~.
 */
public class SingleCellScanMeasurementResult implements Saveable {

    /**
     * Instruction name, written under the "name" key ahead of the enum columns.
     */
    private String name;
    /**
     * Milliseconds; taken from the instruction when it is positive, otherwise from the clock at
     * construction.
     */
    private long timestamp;

    /**
     * Set only by the first constructor; when non-null, getFieldValue reads CN_CID, CN_LAC,
     * CN_RSSI, CN_PSC and CN_NETWORK_TYPE_INT from it and reports the type as GSM.
     */
    private NeighboringCellInfo neighboringCell;
    /**
     * Set only by the second constructor; saved values come from the fields that
     * updateFromCellInfo copies out of it, not from this reference.
     */
    private CellInfo cellInfo;

    /**
     * Overwritten by every updateFromCellInfo call, whichever branch runs, and saved only when no
     * neighboring cell is held.
     */
    private boolean registered;

    /**
     * Each seen flag marks that its technology's fields were filled; updateFromCellInfo fills a
     * technology at most once, and getFieldValue returns null for that technology's guarded
     * columns while the flag is false.
     */
    private boolean gsmSeen;
    private int gsmCid;
    private int gsmLac;
    private int gsmMcc;
    private int gsmMnc;

    /**
     * Boxed so they stay null below API 24, where updateFromCellInfo does not read them;
     * getFieldValue returns them without a gsmSeen check, so null also covers results with no GSM
     * cell.
     */
    private Integer gsmArfcn;
    private Integer gsmBsic;


    private int gsmAsu;
    private int gsmDbm;
    private int gsmLevel;

    private boolean wcdmaSeen;
    private int wcdmaCid;
    private int wcdmaLac;
    private int wcdmaMcc;
    private int wcdmaMnc;
    private int wcdmaPsc;
    /**
     * Boxed and null unless a WCDMA cell was read on API 24 or later.
     */
    private Integer wcdmaUarfcn;
    private int wcdmaAsu;
    private int wcdmaDbm;
    private int wcdmaLevel;

    private boolean lteSeen;
    private int lteCi;
    private int lteMcc;
    private int lteMnc;
    private int ltePci;
    private int lteTac;
    /**
     * Boxed and null unless a registered LTE cell was read on API 24 or later.
     */
    private Integer lteEarfcn;
    private int lteAsu;
    private int lteDbm;
    private int lteLevel;
    private int lteTimingAdvance;

    /**
     * Identifier passed in by the caller; saved as CN_NETWORK_ID only when none of LTE, WCDMA or
     * GSM was recorded, which includes CDMA-only and neighboring-cell results.
     */
    private String networkId;

    private boolean cdmaSeen;
    private int cdmaNetId;
    private int cdmaSysId;
    private int cdmaBsid;
    private int cdmaAsu;
    private int cdmaDbm;
    private int cdmaEcio;
    private int cdmaLevel;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoLevel;
    private int evdoSnr;
    /**
     * Base station coordinates as returned by CellIdentityCdma, stored without conversion.
     */
    private double cdmaLat;
    private double cdmaLng;

    /**
     * Creates a result from a {@link NeighboringCellInfo}.
     */
    public SingleCellScanMeasurementResult(MeasurementInstruction instruction,
                                           NeighboringCellInfo _neighboringCellInfo,
                                           String networkId) {
        // No CellInfo values are copied here, so every seen flag stays false and only TIME,
        // CN_TYPE (as GSM), CN_NETWORK_ID and the five neighboring-cell columns get values.
        this.neighboringCell = _neighboringCellInfo;
        // An instruction time of zero or less counts as unset; for example a time of 0 saves
        // System.currentTimeMillis() taken at construction.
        this.timestamp = instruction.getInstructionTime() > 0 ? instruction.getInstructionTime() : System.currentTimeMillis();
        this.name = instruction.getName();
        this.networkId = networkId;
    }

    /**
     * Creates a result from a {@link CellInfo}.
     */
    public SingleCellScanMeasurementResult(MeasurementInstruction instruction,
                                           CellInfo _cellInfo,
                                           String networkId) {
        this.cellInfo = _cellInfo;
        this.timestamp = instruction.getInstructionTime() > 0 ? instruction.getInstructionTime() : System.currentTimeMillis();
        this.name = instruction.getName();
        // Cell values are read here, at construction, rather than when saveTo runs.
        updateFromCellInfo(cellInfo);
        this.networkId = networkId;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        // The "name" key is not a SaveableField constant, so it is written separately before the
        // per-field loop.
        contentValues.put("name", name);

        // Walks every enum constant in declaration order and stores whatever getFieldValue
        // returns, including null for columns that do not apply.
        for (DbField saveableField : SaveableField.values()) {
            DbUtils.putValue(contentValues, saveableField.getName(),
                    getFieldValue(saveableField));
        }
        return contentValues;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ScheduleManager.Event getEvent() {
        // Saving this result raises no schedule event.
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Returns list with all column names related to {@link SaveableField}.
     */
    public static List<String> getColumnNames(int newVersion, int oldVersion,
                                              String tableName, DbUtils.AddSuffixes addSuffixes) {
        // Passes this class's SaveableField constants, each carrying its version number, to
        // DbUtils together with the old and new database versions and the table name.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName,
                SaveableField.values(), addSuffixes);
    }

    /**
     * Returns all columns names related with {@link SingleCellScanMeasurementResult}.
     */
    public static String getAllColumnNames(DbUtils.AddSuffixes addSuffixes) {
        // Definitions for the shared general fields come first, joined by ", " to this class's
        // field definitions, giving one list of columns.
        String totalResult = DbUtils.getColumnDefinitions(GeneralDbFields.SaveableField.values(), addSuffixes) + ", ";
        String measurementResult = DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
        totalResult += measurementResult;
        return totalResult;
    }

    /**
     * Copies identity and signal values from one CellInfo into its technology's fields and sets
     * that technology's seen flag. At most one branch runs per call, and an already seen
     * technology is skipped, so a second cell of the same type changes only registered, while a
     * cell of another type adds its own fields next to the earlier ones.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateFromCellInfo(CellInfo cellInfo) {
        this.registered = cellInfo.isRegistered();
        // An LTE cell is taken only when registered; an unregistered LTE cell matches none of the
        // branches and leaves every field except registered as it was. CDMA, GSM and WCDMA cells
        // are taken whether registered or not.
        if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered() && !lteSeen) {
            lteSeen = true;
            CellIdentityLte cellId = ((CellInfoLte) cellInfo).getCellIdentity();

            lteCi = cellId.getCi();
            ltePci = cellId.getPci();
            lteTac = cellId.getTac();
            lteMcc = cellId.getMcc();
            lteMnc = cellId.getMnc();

            // EARFCN is read only on API 24 or later; below that lteEarfcn stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lteEarfcn = cellId.getEarfcn();
            }

            CellSignalStrengthLte sig = ((CellInfoLte) cellInfo).getCellSignalStrength();
            lteAsu = sig.getAsuLevel();
            lteDbm = sig.getDbm();
            lteLevel = sig.getLevel();

            // Timing advance comes from the signal strength object, not from the cell identity.
            lteTimingAdvance = sig.getTimingAdvance();
        } else if (cellInfo instanceof CellInfoCdma && !cdmaSeen) {
            cdmaSeen = true;
            CellIdentityCdma cellId = ((CellInfoCdma) cellInfo).getCellIdentity();
            cdmaBsid = cellId.getBasestationId();
            cdmaSysId = cellId.getSystemId();
            cdmaNetId = cellId.getNetworkId();
            cdmaLat = cellId.getLatitude();
            cdmaLng = cellId.getLongitude();

            // CDMA and EVDO readings both come from this one CellSignalStrengthCdma object.
            CellSignalStrengthCdma sig = ((CellInfoCdma) cellInfo).getCellSignalStrength();
            cdmaAsu = sig.getAsuLevel();
            cdmaDbm = sig.getCdmaDbm();
            cdmaEcio = sig.getCdmaEcio();
            cdmaLevel = sig.getCdmaLevel();
            evdoDbm = sig.getEvdoDbm();
            evdoEcio = sig.getEvdoEcio();
            evdoLevel = sig.getEvdoLevel();
            evdoSnr = sig.getEvdoSnr();
        } else if (cellInfo instanceof CellInfoGsm && !gsmSeen) {
            gsmSeen = true;
            CellIdentityGsm cellId = ((CellInfoGsm) cellInfo).getCellIdentity();
            gsmCid = cellId.getCid();
            gsmLac = cellId.getLac();
            gsmMcc = cellId.getMcc();
            gsmMnc = cellId.getMnc();

            // ARFCN and BSIC are read only on API 24 or later, leaving both null below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gsmArfcn = cellId.getArfcn();
                gsmBsic = cellId.getBsic();
            }

            CellSignalStrengthGsm sig = ((CellInfoGsm) cellInfo).getCellSignalStrength();
            gsmAsu = sig.getAsuLevel();
            gsmDbm = sig.getDbm();
            gsmLevel = sig.getLevel();
        } else if (cellInfo instanceof CellInfoWcdma && !wcdmaSeen) {
            // WCDMA values are read in updateFromWcdma, which carries its own @TargetApi of
            // JELLY_BEAN_MR2.
            updateFromWcdma((CellInfoWcdma) cellInfo);
        }
    }

    /**
     * Sets wcdmaSeen and copies the WCDMA identity and signal values; its only caller is
     * updateFromCellInfo, after that has checked that wcdmaSeen is false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void updateFromWcdma(CellInfoWcdma cellInfoWcdma) {
        wcdmaSeen = true;
        CellIdentityWcdma cellId = cellInfoWcdma.getCellIdentity();
        wcdmaCid = cellId.getCid();
        wcdmaLac = cellId.getLac();
        wcdmaMcc = cellId.getMcc();
        wcdmaMnc = cellId.getMnc();
        wcdmaPsc = cellId.getPsc();

        // UARFCN is read only on API 24 or later; below that wcdmaUarfcn stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wcdmaUarfcn = cellId.getUarfcn();
        }

        CellSignalStrengthWcdma sig = cellInfoWcdma.getCellSignalStrength();
        wcdmaAsu = sig.getAsuLevel();
        wcdmaDbm = sig.getDbm();
        wcdmaLevel = sig.getLevel();
    }

    /**
     * Get value of DbField.
     */
    public Object getFieldValue(DbField dbField) {
        // Starts from null, so any column whose case assigns nothing, or whose guard fails, is
        // saved as null.
        Object value = null;
        // The cast expects a constant of this class's SaveableField; any other DbField throws
        // ClassCastException.
        SaveableField field = (SaveableField) dbField;
        switch (field) {
            case TIME:
                value = timestamp;
                break;
            // Registered is reported only for CellInfo results; neighboring-cell results save null
            // here.
            case CN_REGISTERED:
                if (neighboringCell == null) {
                    value = registered;
                }
                break;
            // The network id comes from the first recorded technology in the order LTE, WCDMA,
            // GSM. The mcc and mnc ints are joined as decimal text, so mcc 310 and mnc 260 give
            // "310260". With none of the three recorded, the caller's networkId is used.
            case CN_NETWORK_ID:
                if (lteSeen) {
                    value = lteMcc + "" + lteMnc;
                } else if (wcdmaSeen) {
                    value = wcdmaMcc + "" + wcdmaMnc;
                } else if (gsmSeen) {
                    value = gsmMcc + "" + gsmMnc;
                } else value = networkId;
                break;
            // Type priority differs from the network id order: a neighboring cell or GSM comes
            // first, then CDMA, WCDMA and LTE, and UNKNOWN when nothing was recorded. A result
            // holding both LTE and GSM fields is therefore typed GSM but takes its network id from
            // LTE.
            case CN_TYPE:
                if (neighboringCell != null || gsmSeen) {
                    value = NetworkTypeUtils.CellInfoType.GSM;
                } else if (cdmaSeen) {
                    value = NetworkTypeUtils.CellInfoType.CDMA;
                } else if (wcdmaSeen) {
                    value = NetworkTypeUtils.CellInfoType.WCDMA;
                } else if (lteSeen) {
                    value = NetworkTypeUtils.CellInfoType.LTE;
                } else {
                    value = NetworkTypeUtils.CellInfoType.UNKNOWN;
                }
                break;
            // The neighboring-cell columns are filled only for results built from
            // NeighboringCellInfo and are read from that object at save time.
            case CN_CID:
                if (neighboringCell != null) {
                    value = neighboringCell.getCid();
                }
                break;
            case CN_LAC:
                if (neighboringCell != null) {
                    value = neighboringCell.getLac();
                }
                break;
            case CN_RSSI:
                if (neighboringCell != null) {
                    value = neighboringCell.getRssi();
                }
                break;
            case CN_PSC:
                if (neighboringCell != null) {
                    value = neighboringCell.getPsc();
                }
                break;
            case CN_NETWORK_TYPE_INT:
                if (neighboringCell != null) {
                    value = neighboringCell.getNetworkType();
                }
                break;
            // Each technology's int columns are guarded by its seen flag, so values never read are
            // saved as null rather than as the default 0.
            case CN_CDMA_BSID:
                if (cdmaSeen) {
                    value = cdmaBsid;
                }
                break;
            case CN_CDMA_LAT:
                if (cdmaSeen) {
                    value = cdmaLat;
                }
                break;
            case CN_CDMA_LNG:
                if (cdmaSeen) {
                    value = cdmaLng;
                }
                break;
            case CN_CDMA_NET_ID:
                if (cdmaSeen) {
                    value = cdmaNetId;
                }
                break;
            case CN_CDMA_SYS_ID:
                if (cdmaSeen) {
                    value = cdmaSysId;
                }
                break;
            case CN_CDMA_ASU:
                if (cdmaSeen) {
                    value = cdmaAsu;
                }
                break;
            case CN_CDMA_DBM:
                if (cdmaSeen) {
                    value = cdmaDbm;
                }
                break;
            case CN_CDMA_ECIO:
                if (cdmaSeen) {
                    value = cdmaEcio;
                }
                break;
            case CN_CDMA_LEVEL:
                if (cdmaSeen) {
                    value = cdmaLevel;
                }
                break;
            case CN_EVDO_DBM:
                if (cdmaSeen) {
                    value = evdoDbm;
                }
                break;
            case CN_EVDO_ECIO:
                if (cdmaSeen) {
                    value = evdoEcio;
                }
                break;
            case CN_EVDO_LEVEL:
                if (cdmaSeen) {
                    value = evdoLevel;
                }
                break;
            case CN_EVDO_SNR:
                if (cdmaSeen) {
                    value = evdoSnr;
                }
                break;
            case CN_GSM_CID:
                if (gsmSeen) {
                    value = gsmCid;
                }
                break;
            case CN_GSM_LAC:
                if (gsmSeen) {
                    value = gsmLac;
                }
                break;
            case CN_GSM_MCC:
                if (gsmSeen) {
                    value = gsmMcc;
                }
                break;
            case CN_GSM_MNC:
                if (gsmSeen) {
                    value = gsmMnc;
                }
                break;
            case CN_GSM_ARFCN:
                value = gsmArfcn;  // Only set with api 24
                break;
            case CN_GSM_BSIC:
                value = gsmBsic;  // Only set with api 24
                break;
            case CN_GSM_ASU:
                if (gsmSeen) {
                    value = gsmAsu;
                }
                break;
            case CN_GSM_DBM:
                if (gsmSeen) {
                    value = gsmDbm;
                }
                break;
            case CN_GSM_LEVEL:
                if (gsmSeen) {
                    value = gsmLevel;
                }
                break;
            case CN_LTE_CI:
                if (lteSeen) {
                    value = lteCi;
                }
                break;
            case CN_LTE_PCI:
                if (lteSeen) {
                    value = ltePci;
                }
                break;
            case CN_LTE_TAC:
                if (lteSeen) {
                    value = lteTac;
                }
                break;
            case CN_LTE_MCC:
                if (lteSeen) {
                    value = lteMcc;
                }
                break;
            case CN_LTE_MNC:
                if (lteSeen) {
                    value = lteMnc;
                }
                break;
            // No lteSeen guard; lteEarfcn is null until a registered LTE cell is read on API 24 or
            // later.
            case CN_LTE_EARFCN:
                value = lteEarfcn;
                break;
            case CN_LTE_ASU:
                if (lteSeen) {
                    value = lteAsu;
                }
                break;
            case CN_LTE_DBM:
                if (lteSeen) {
                    value = lteDbm;
                }
                break;
            case CN_LTE_LEVEL:
                if (lteSeen) {
                    value = lteLevel;
                }
                break;
            case CN_LTE_TIMING_ADVANCE:
                if (lteSeen) {
                    value = lteTimingAdvance;
                }
                break;
            case CN_WCDMA_CID:
                if (wcdmaSeen) {
                    value = wcdmaCid;
                }
                break;
            case CN_WCDMA_LAC:
                if (wcdmaSeen) {
                    value = wcdmaLac;
                }
                break;
            case CN_WCDMA_MCC:
                if (wcdmaSeen) {
                    value = wcdmaMcc;
                }
                break;
            case CN_WCDMA_MNC:
                if (wcdmaSeen) {
                    value = wcdmaMnc;
                }
                break;
            case CN_WCDMA_PSC:
                if (wcdmaSeen) {
                    value = wcdmaPsc;
                }
                break;
            // No wcdmaSeen guard; wcdmaUarfcn is null until a WCDMA cell is read on API 24 or
            // later.
            case CN_WCDMA_UARFCN:
                value = wcdmaUarfcn;
                break;
            case CN_WCDMA_ASU:
                if (wcdmaSeen) {
                    value = wcdmaAsu;
                }
                break;
            case CN_WCDMA_DBM:
                if (wcdmaSeen) {
                    value = wcdmaDbm;
                }
                break;
            case CN_WCDMA_LEVEL:
                if (wcdmaSeen) {
                    value = wcdmaLevel;
                }
                break;
        }

        return value;
    }

    /**
     * Fields saved for this result.
     */
    public enum SaveableField implements DbField {

        /**
         * Each constant's name is its column key, the number is the version handed to DbUtils for
         * that column, and the class is the column's value type.
         */
        TIME(3000000, Long.class),
        CN_TYPE(3000000, String.class),
        CN_REGISTERED(3000000, Boolean.class),
        CN_CID(3000000, Integer.class),
        CN_LAC(3000000, Integer.class),
        CN_PSC(3000000, Integer.class),
        CN_RSSI(3000000, Integer.class),
        CN_NETWORK_TYPE_INT(3000000, Integer.class),
        CN_NETWORK_ID(3000000, Integer.class),

        CN_CDMA_LAT(3000000, Double.class),
        CN_CDMA_LNG(3000000, Double.class),
        CN_CDMA_NET_ID(3000000, Long.class),
        CN_CDMA_SYS_ID(3000000, Long.class),
        CN_CDMA_BSID(3000000, Long.class),
        CN_CDMA_ASU(3000000, Integer.class),
        CN_CDMA_DBM(3000000, Integer.class),
        CN_CDMA_ECIO(3000000, Integer.class),
        CN_CDMA_LEVEL(3000000, Integer.class),
        CN_EVDO_DBM(3000000, Integer.class),
        CN_EVDO_ECIO(3000000, Integer.class),
        CN_EVDO_LEVEL(3000000, Integer.class),
        CN_EVDO_SNR(3000000, Integer.class),

        CN_GSM_CID(3000000, Integer.class),
        CN_GSM_LAC(3000000, Integer.class),
        CN_GSM_PSC(3000000, Integer.class),
        CN_GSM_MCC(3000000, Integer.class),
        CN_GSM_MNC(3000000, Integer.class),
        /**
         * The four API 24 columns (GSM ARFCN and BSIC, LTE EARFCN, WCDMA UARFCN) carry version
         * 3016000; every other constant carries 3000000.
         */
        CN_GSM_ARFCN(3016000, Integer.class),
        CN_GSM_BSIC(3016000, Integer.class),
        CN_GSM_ASU(3000000, Integer.class),
        CN_GSM_DBM(3000000, Integer.class),
        CN_GSM_LEVEL(3000000, Integer.class),

        CN_LTE_CI(3000000, Integer.class),
        CN_LTE_MCC(3000000, Integer.class),
        CN_LTE_MNC(3000000, Integer.class),
        CN_LTE_PCI(3000000, Integer.class),
        CN_LTE_TAC(3000000, Integer.class),
        CN_LTE_EARFCN(3016000, Integer.class),
        CN_LTE_ASU(3000000, Integer.class),
        CN_LTE_DBM(3000000, Integer.class),
        CN_LTE_LEVEL(3000000, Integer.class),
        CN_LTE_TIMING_ADVANCE(3000000, Integer.class),

        CN_WCDMA_CID(3000000, Integer.class),
        CN_WCDMA_LAC(3000000, Integer.class),
        CN_WCDMA_MCC(3000000, Integer.class),
        CN_WCDMA_MNC(3000000, Integer.class),
        CN_WCDMA_PSC(3000000, Integer.class),
        CN_WCDMA_UARFCN(3016000, Integer.class),
        CN_WCDMA_ASU(3000000, Integer.class),
        CN_WCDMA_DBM(3000000, Integer.class),
        CN_WCDMA_LEVEL(3000000, Integer.class);

        Class valueType;
        int versionNumber;

        SaveableField(int versionNumber, Class clazz) {
            this.valueType = clazz;
            this.versionNumber = versionNumber;
        }

        @Override
        public String getName() {
            // Column keys are the constant names unchanged, so renaming a constant changes the key
            // that saveTo writes.
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }

    }
}
