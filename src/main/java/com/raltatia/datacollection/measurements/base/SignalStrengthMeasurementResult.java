/*
 * Converts one SignalStrength snapshot, paired with the network type current when it arrived, into
 * database column values. SaveableField lists the columns, their types and their version values,
 * and the static helpers pass that list to DbUtils for column definitions and upgrade statements.
 * Both saveTo variants walk every field in declaration order and store getFieldValue's result
 * under the field name, plus the session abbreviation in the session variant. CDMA, EVDO and GSM
 * values come from public SignalStrength getters. The four LTE values are read reflectively
 * through invokeIntGetter, trying several method names in turn, and only when the recorded network
 * type is LTE.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SignalStrengthMeasurementResult implements Saveable, SessionSaveable {
    private static final String logTag = SignalStrengthMeasurementResult.class.getSimpleName();

    public static enum SaveableField implements DbField {
        CDMA_DBM(3000000, Integer.class),
        CDMA_ECIO(3000000, Integer.class),
        EVDO_DBM(3000000, Integer.class),
        EVDO_ECIO(3000000, Integer.class),
        EVDO_SNR(3000000, Integer.class),
        GSM_BIT_ERROR_RATE(3000000, Integer.class),
        GSM_SIGNAL_STRENGTH(3000000, Integer.class),
        LTE_RSRP(3000000, Integer.class),
        LTE_RSRQ(3000000, Integer.class),
        LTE_RSSNR(3000000, Integer.class),
        /**
         * LTE_CQI carries a higher version value, 3012000, than the other fields' 3000000; the
         * comma before the semicolon is legal enum syntax.
         */
        LTE_CQI(3012000, Integer.class),;

        Class valueType;
        /**
         * The earliest version this field appears in
         */
        int version;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return version;
        }

        SaveableField(int versionNumber, Class valueType) {
            this.valueType = valueType;
            this.version = versionNumber;
        }
    }

    private SignalStrength signalStrength;
    /**
     * Captured in the same call as signalStrength, so the LTE checks use the network type at the
     * last update, not at save time.
     */
    private int networkType;

    public void updateSignal(SignalStrength signalStrength, TelephonyManager telManager) {
        this.signalStrength = signalStrength;
        // Reading the type here keeps the signal and the type it was measured on paired; a later
        // network change does not alter already stored values.
        this.networkType = telManager.getNetworkType();
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(contentValues, field.getName(), getFieldValue(field));
        }

        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(values, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }

        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int currentVersion, int oldestVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        return DbUtils.getUpgradeStatements(currentVersion, oldestVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNamesSql(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    public Object getFieldValue(DbField field) {
        // Declared as Integer so both the autoboxed getters and the reflective results fit; it
        // stays null when no signal was set or a case does not apply.
        Integer obj = null;
        if (signalStrength != null) {
            switch ((SaveableField) field) {
                case CDMA_DBM:
                    obj = signalStrength.getCdmaDbm();
                    break;
                case CDMA_ECIO:
                    obj = signalStrength.getCdmaEcio();
                    break;
                case EVDO_DBM:
                    obj = signalStrength.getEvdoDbm();
                    break;
                case EVDO_ECIO:
                    obj = signalStrength.getEvdoEcio();
                    break;
                case EVDO_SNR:
                    obj = signalStrength.getEvdoSnr();
                    break;
                case GSM_BIT_ERROR_RATE:
                    obj = signalStrength.getGsmBitErrorRate();
                    break;
                case GSM_SIGNAL_STRENGTH:
                    obj = signalStrength.getGsmSignalStrength();
                    break;
                case LTE_RSRP:
                    // On any other network type, for example a 3G type, the LTE columns save null
                    // even if the signal object holds LTE values.
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        // Names are tried left to right until one exists on SignalStrength;
                        // passing null as the default makes the column save null when none
                        // resolves.
                        obj = invokeIntGetter(new String[]{"getLteRsrp","getHtcLteRsrp","getLteRSRP"}, signalStrength, null);
                    }
                    break;
                case LTE_RSRQ:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        obj = invokeIntGetter(new String[]{"getLteRsrq","getHtcLteRsrq","getLteRSRQ"}, signalStrength, null);
                    }
                    break;
                case LTE_RSSNR:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        obj = invokeIntGetter(new String[]{"getLteRssnr","getLteSnr","getLteRSSNR"}, signalStrength, null);
                    }
                    break;
                case LTE_CQI:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        obj = invokeIntGetter(new String[]{"getLteCqi","getltecqi"}, signalStrength, null);
                    }
                    break;
                default:
                    break;
            }
        }
        return obj;
    }

    /**
     * Looks each name up as a public no-argument method of SignalStrength and returns the first
     * successful call's value as an Integer. A missing method is logged at debug level and the
     * next name is tried. Access, invocation and class-lookup failures are logged with the
     * exception and also fall through to the next name. Only after every name fails is defaultVal
     * returned.
     */
    private Integer invokeIntGetter(String[] methodNames, Object obj, Integer defaultVal) {
        for(String methodName : methodNames) {
            try {
                // getMethod finds only public methods, including inherited ones; the class is
                // looked up again on each iteration.
                Method method = Class.forName("android.telephony.SignalStrength").getMethod(methodName);
                // invoke boxes an int return value, so the cast yields an Integer. The first name
                // that resolves ends the search, whatever value it returns.
                return (Integer) method.invoke(obj);
            } catch (NoSuchMethodException nsme) {
                XLog.d(logTag, "Method does not exist");
            } catch (IllegalAccessException iae) {
                XLog.logException(logTag, iae, "IllegalAccessException ");
            } catch (InvocationTargetException ite) {
                XLog.logException(logTag, ite, "InvocationTargetException ");
            } catch (ClassNotFoundException cnfe) {
                XLog.logException(logTag, cnfe, "ClassNotFoundException ");
            }
        }
        // Reached only when no name resolved to a callable method.
        return defaultVal;
    }

}
