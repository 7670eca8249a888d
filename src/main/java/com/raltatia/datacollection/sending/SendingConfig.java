/*
 * Decides whether a STANDARD upload is due and maps each measurement class to its upload URL.
 * shouldSend reads the last send times from SendingDatabase, caches them in static fields, and
 * passes the last successful time to checkTimeWindow. That method drops the required device
 * conditions (power, then WiFi) as the time since that send grows, and then applies the user's
 * network preference. The singleton's conditions list is changed by these calls, and the changes
 * persist from one call to the next.
 */
package com.raltatia.datacollection.sending;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

public class SendingConfig {

    private static final String TAG = "SendingConfig";

    @VisibleForTesting
    UserConfig userConfig;
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SendingConfig instance;
    /**
     * Time of the newest STANDARD attempt of any outcome; it is read from the database only while
     * it is 0, so the first non-zero value is kept afterwards.
     */
    private static long dbLastSendTime;
    /**
     * Time of the newest STANDARD attempt that got a 2xx reply, or the install time as a fallback;
     * 0 means it is reloaded on the next check.
     */
    private static long lastSendTime = 0;
    /**
     * Because of this order, removing from the end drops POWER_CONNECTED before WIFI_CONNECTED.
     */
    private final List<ScheduleManager.Event> conditions = new ArrayList<>();

    // lazily created singleton
    public static SendingConfig getInstance() {
        if (instance == null) {
            synchronized (SendingConfig.class) {
                if (instance == null) {
                    instance = new SendingConfig();
                }
            }
        }
        return instance;
    }

    private SendingConfig() {
        //todo make this a Set?
        conditions.add(ScheduleManager.Event.WIFI_CONNECTED);
        conditions.add(ScheduleManager.Event.POWER_CONNECTED);
        userConfig = new UserConfig();
    }

    public boolean isCoreXClass(MeasurementManager.MeasurementClass measurementClass) {
        return (measurementClass == MeasurementManager.MeasurementClass.CORE_X_SPEED ||
                measurementClass == MeasurementManager.MeasurementClass.CORE_X_REPORT);
    }

    public boolean shouldSend() {

        // These are 43,200,000 ms and 259,200,000 ms; both products fit in an int before widening
        // to long.
        long twelveHour = 1000 * 60 * 60 * 12;
        long threeDays = 1000 * 60 * 60 * 24 * 3;

        boolean sendAllowed = false;

        if (dbLastSendTime == 0) {
            dbLastSendTime = SendingDatabase.getInstance().getLastSendTime(SendSingleDb.SendSchedule.STANDARD);
        }

        // At least one hour must pass after any STANDARD attempt, successful or not, before the
        // success-based window is checked.
        if (System.currentTimeMillis() >= dbLastSendTime + AlarmManager.INTERVAL_HOUR) {
            if (lastSendTime == 0) {
                lastSendTime = SendingDatabase.getInstance().getLastPartialSuccessTime(SendSingleDb.SendSchedule.STANDARD);
                XLog.d(TAG, "lastSendTime retrieved ", lastSendTime);
                XLog.d(TAG, "standard lastSendTime from DB ", lastSendTime);
            } else {
                XLog.d(TAG, "standard lastSendTime already known ", lastSendTime);
            }

            if (lastSendTime == 0) {
                // this is probably first time sending, so use the app install time
                PackageInfo packageInfo = null;
                try {
                    packageInfo = RaltaTiaNdcSdk.context.getPackageManager().getPackageInfo(RaltaTiaNdcSdk.context.getPackageName(), 0);
                    // As a result, the first upload waits at least twelve hours after install.
                    lastSendTime = packageInfo.firstInstallTime;
                    XLog.d(TAG, "reset lastSendTime to " + lastSendTime);
                } catch (PackageManager.NameNotFoundException e) {
                    // lastSendTime stays 0 here, so the window is measured from the epoch and
                    // checkTimeWindow returns true through its max-time branch.
                    XLog.warn(TAG, "Package name not found - don't worry if this is first use.", e);
                }
            } else if (lastSendTime > System.currentTimeMillis()) { // unlikely but possible if time changed
                // Rewrites the newest successful STANDARD row's time to now, so later reads no
                // longer see a time in the future, and the cached time with it.
                SendingDatabase.getInstance().updateLastSendTime(SendSingleDb.SendSchedule.STANDARD);
                lastSendTime = System.currentTimeMillis();
            }

            // If it's too early to send there's no point checking further conditions
            sendAllowed = checkTimeWindow(lastSendTime, twelveHour, threeDays);

            if (sendAllowed) {
                temporarilySetSendTime();
            }
        }

        return sendAllowed;
    }

    /**
     * Sets lastSendTime to now so that a shouldSend within the next 10 seconds fails the 12-hour
     * minimum, then zeroes it so the next call reloads it from the database. new Handler() binds
     * to the calling thread's Looper, so this must run on a thread that has one.
     */
    private void temporarilySetSendTime() {
        // sets the send time to now and clears it again after 10 seconds
        XLog.d(TAG, "temporarilySetSendTime()");
        lastSendTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastSendTime = 0;
            }
        }, 10000);
    }

    /**
     * Returns false before lastSendTime + minTime and true after lastSendTime + maxTime; in
     * between, the span is split into one step per condition, and one condition is dropped from
     * the end for each step that has passed. With 12 h, 72 h and two conditions the step is 30 h:
     * at 50 h after the last send, the window began at 12 h and 42 h is passed, so POWER_CONNECTED
     * is dropped and only WIFI_CONNECTED must pertain.
     */
    public boolean checkTimeWindow(long lastSendTime, long minTime, long maxTime) {

        final long currentTime = System.currentTimeMillis();
        if (lastSendTime + minTime > currentTime) {
            XLog.d(TAG, "Insufficient time passed");
            return false;
        }
        if (lastSendTime + maxTime < currentTime) {
            XLog.d(TAG, "Exceeded max time");
            return true;
        }

        // Check which conditions we should be checking
        long maxTimeDiff = maxTime - minTime;
        long numberOfSteps = conditions.size();
        long timeStep = 0;
        if (numberOfSteps > 0) {
            timeStep = maxTimeDiff / numberOfSteps;
        }

        long startTime = lastSendTime + minTime;

        // Removals last for the life of the singleton; only the WIFI_ONLY branch below ever adds
        // an entry back.
        while (conditions.size() > 0 && currentTime > startTime + timeStep) {
            startTime += timeStep;
            XLog.d(TAG, "Removing condition ", conditions.size());
            conditions.remove(conditions.size()-1);
        }

        // WIFI_ONLY forces WiFi back in, ALWAYS_ALLOW_3G removes it, and WIFI_PRIORITIZED keeps
        // whatever the time steps left.
        if (userConfig.getPreference() == SendingPreference.WIFI_ONLY
                && !conditions.contains(ScheduleManager.Event.WIFI_CONNECTED)) {
            conditions.add(ScheduleManager.Event.WIFI_CONNECTED);
        } else if (userConfig.getPreference() == SendingPreference.ALWAYS_ALLOW_3G
                && conditions.contains(ScheduleManager.Event.WIFI_CONNECTED)) {
            conditions.remove(ScheduleManager.Event.WIFI_CONNECTED);
        } //else WIFI_PRIORITIZED - no change

        // Run through the remaining conditions
        for (ScheduleManager.Event event : conditions) {
            // Every remaining condition must pertain, and the first one that fails ends the check;
            // an empty list allows sending.
            if (!checkEvent(event)) {
                XLog.d(TAG, "Failed to run because ", event, " does not pertain. Not checking further conditions.");
                return false;
            }
            XLog.d(TAG, event, " pertains.");
        }
        XLog.d(TAG, "No conditions");

        return true;
    }

    /**
     * Delegates by enum name to ScheduleManager.pertainsByName; it is package-private so tests can
     * override it.
     */
    @VisibleForTesting
    boolean checkEvent(ScheduleManager.Event event) {
        return ScheduleManager.pertainsByName(event.name());
    }

    public String getUploadUrl(MeasurementManager.MeasurementClass measurementClass) {
        return "https://data-api-prod.example/android/v3/" + getUploadPath(measurementClass);
    }

    /**
     * Any class without a case maps to "" and so to the bare base URL ending in a slash.
     */
    String getUploadPath(MeasurementManager.MeasurementClass measurementClass) {

        String uploadPath;

        switch (measurementClass) {
            case DAILY:
                uploadPath = "daily";
                break;
            case CORE:
                uploadPath = "core";
                break;
            case CORE_SESSION:
                uploadPath = "session";
                break;
            case CORE_X_REPORT:
                uploadPath = "report";
                break;
            case CORE_X_WIFISCAN:
                uploadPath = "wifiscan";
                break;
            case CORE_X_SPEED:
                uploadPath = "speed";
                break;
            default:
                uploadPath = "";
                break;
        }
        return uploadPath;
    }

    enum SendingPreference {
        WIFI_ONLY,
        ALWAYS_ALLOW_3G,
        WIFI_PRIORITIZED
    }

    class UserConfig {
        // we can fill with more user preferences
        private SendingPreference preference;

        /**
         * Read once from the shared preferences key "sendingPreference", defaulting to
         * WIFI_PRIORITIZED, then cached; a stored string that is not a constant name makes valueOf
         * throw IllegalArgumentException.
         */
        public SendingPreference getPreference() {
            if (preference == null) {
                preference = SendingPreference.valueOf(RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("sendingPreference", SendingPreference.WIFI_PRIORITIZED.name()));
            }
            return preference;
        }
    }
}
