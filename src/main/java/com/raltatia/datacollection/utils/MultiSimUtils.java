/*
 * Hands the SDK a TelephonyManager for each active SIM and maps each one back to its subscription.
 * refreshTelephonyManagers rebuilds the list under the class lock and reuses the instance cached
 * for every subscription id it has seen. getTelephonyManagers builds the list on first use and
 * returns a copy of it. The two maps are filled together and only ever added to, so a SIM that
 * goes away keeps its entries but drops out of the list.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One TelephonyManager per active SIM (on N and later), else the default one. Each subscription
 * keeps its TelephonyManager instance across refreshes, because the monitors and measurements key
 * their per-SIM values by that instance.
 */
public final class MultiSimUtils {
    private static final String TAG = MultiSimUtils.class.getSimpleName();

    private static final Map<Integer, TelephonyManager> managersBySubscription = new HashMap<>();
    private static final Map<TelephonyManager, Integer> subscriptionsByManager = new HashMap<>();
    private static List<TelephonyManager> telephonyManagers;

    private MultiSimUtils() {
    }

    /**
     * Reads the active subscriptions again; always leaves at least one manager in the list.
     */
    public static synchronized void refreshTelephonyManagers() {
        Context context = RaltaTiaNdcSdk.context;
        TelephonyManager defaultManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<TelephonyManager> managers = new ArrayList<>();

        // createForSubscriptionId and the subscription list need API 24 and READ_PHONE_STATE;
        // without either, the list ends up holding just the default manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PermissionUtils.hasReadPhoneStatePermission()) {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> infos = subscriptionManager == null ? null : subscriptionManager.getActiveSubscriptionInfoList();
                if (infos != null) {
                    for (SubscriptionInfo info : infos) {
                        int id = info.getSubscriptionId();
                        TelephonyManager manager = managersBySubscription.get(id);
                        if (manager == null) {
                            manager = defaultManager.createForSubscriptionId(id);
                            managersBySubscription.put(id, manager);
                            subscriptionsByManager.put(manager, id);
                        }
                        managers.add(manager);
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException partway through keeps the managers already added, so the
                // default manager is added below only if none were.
                XLog.e(TAG, e, "refreshTelephonyManagers() SecurityException");
            }
        }

        if (managers.isEmpty()) {
            managers.add(defaultManager);
        }
        // A new list is assigned on each refresh and callers get copies, so no caller sees a list
        // while it is being rebuilt.
        telephonyManagers = managers;
    }

    public static synchronized List<TelephonyManager> getTelephonyManagers() {
        if (telephonyManagers == null) {
            refreshTelephonyManagers();
        }
        return new ArrayList<>(telephonyManagers);
    }

    /**
     * The subscription a manager was made for; for the default manager, the default data
     * subscription. Null when it is unknown or the permission is missing.
     */
    public static SubscriptionInfo getSubscriptionInfo(TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !PermissionUtils.hasReadPhoneStatePermission()) {
            return null;
        }
        Integer id;
        // The lock covers only the map read, so the system-service call below runs without holding
        // it.
        synchronized (MultiSimUtils.class) {
            id = subscriptionsByManager.get(telephonyManager);
        }
        // The default manager is not in the map, so it falls back to the default data
        // subscription; on a single-SIM device that is the SIM used for mobile data.
        if (id == null) {
            id = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            return subscriptionManager == null ? null : subscriptionManager.getActiveSubscriptionInfo(id);
        } catch (SecurityException e) {
            XLog.e(TAG, e, "getSubscriptionInfo() SecurityException");
            return null;
        }
    }
}
