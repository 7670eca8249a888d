/*
 * Maps the integer TelephonyManager.NETWORK_TYPE_* codes to a coarse Generation, a finer
 * LatencyGeneration and a display name. Each method is one switch, and its default covers any code
 * not listed, such as NETWORK_TYPE_UNKNOWN or a type added to Android later. The three methods are
 * independent of each other and keep no state.
 */
package com.raltatia.datacollection.utils;

import android.telephony.TelephonyManager;

/**
 * Names and generations of the TelephonyManager.NETWORK_TYPE_* values.
 */
public final class NetworkTypeUtils {

    /**
     * Generations as the speed test ranks them.
     */
    public enum Generation {TWO_G, THREE_G, THREE_POINT5_G, FOUR_G, UNKNOWN}

    /**
     * Generations that have their own latency threshold in the config (_P: the faster half, 2.5G
     * and 3.5G).
     */
    public enum LatencyGeneration {FOUR_G, THREE_G_P, THREE_G, TWO_G_P, TWO_G, UNKNOWN}

    public enum CellInfoType {GSM, CDMA, WCDMA, LTE, UNKNOWN}

    private NetworkTypeUtils() {
    }

    /**
     * Groups by radio generation: the GSM and early CDMA types are 2G, UMTS, EVDO and TD-SCDMA are
     * 3G, the HSPA family is 3.5G, and LTE, IWLAN and NR are 4G. For example, NETWORK_TYPE_HSPAP
     * gives THREE_POINT5_G.
     */
    public static Generation getGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return Generation.TWO_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return Generation.THREE_G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return Generation.THREE_POINT5_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // NR is grouped with LTE, because neither enum has a separate 5G value, so a 5G
            // connection ranks as FOUR_G.
            case TelephonyManager.NETWORK_TYPE_NR:
                return Generation.FOUR_G;
            default:
                return Generation.UNKNOWN;
        }
    }

    /**
     * Uses the same grouping as getGeneration except for 2G, which is split: GPRS, EDGE and 1xRTT
     * give TWO_G_P, while CDMA, IDEN and GSM stay TWO_G. The HSPA family becomes THREE_G_P. For
     * example, EDGE is TWO_G in getGeneration but TWO_G_P here, so it is checked against a
     * different latency threshold.
     */
    public static LatencyGeneration getLatencyGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return LatencyGeneration.FOUR_G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return LatencyGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return LatencyGeneration.THREE_G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return LatencyGeneration.TWO_G_P;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return LatencyGeneration.TWO_G;
            default:
                return LatencyGeneration.UNKNOWN;
        }
    }

    /**
     * Each name is the text after NETWORK_TYPE_ in the constant, so NETWORK_TYPE_1xRTT gives
     * "1xRTT". Codes that are not listed, including NETWORK_TYPE_UNKNOWN, give "UNKNOWN".
     */
    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            default:
                return "UNKNOWN";
        }
    }
}
