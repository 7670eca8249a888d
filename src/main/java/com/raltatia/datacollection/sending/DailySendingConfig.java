package com.raltatia.datacollection.sending;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

import java.util.Random;
import java.util.TimeZone;

public class DailySendingConfig {
    static final String logTag = DailySendingConfig.class.getSimpleName();

    // Marker value meaning no random offset has been chosen yet
    private static final int UNSET_RANDOM_OFFSET = 46_800_000;

    private static long lastDailySendTime = 0;
    private static long cachedLastSendTime = 0;
    private static Integer randomOffset = UNSET_RANDOM_OFFSET;

    /**
     * Returns true if the app should make a new Daily Report. In which case it also temporarily
     * sets the last send time.
     */
    public static boolean shouldSendDaily() {
        boolean willSend = false;

        // The last attempt time is read from the database once and then kept in memory for the
        // life of the process.
        if (cachedLastSendTime == 0) {
            cachedLastSendTime = SendingDatabase.getInstance()
                    .getLastSendTime(SendSingleDb.SendSchedule.DAILY);
        }

        // wait at least one hour after the stored time
        if (System.currentTimeMillis() < cachedLastSendTime + 60 * 60 * 1_000L)
            return false;

        // Zero means not loaded yet; it is also set again to zero ten seconds after a send, which
        // makes the next call reload it from the database.
        if (lastDailySendTime == 0) {
            lastDailySendTime = SendingDatabase.getInstance()
                    .getLastSendTime(SendSingleDb.SendSchedule.DAILY);
            XLog.d(logTag, "lastDailySendTime from DB: ", lastDailySendTime);
        } else {
            XLog.d(logTag, "lastDailySendTime already known: ", lastDailySendTime);
        }

        if (lastDailySendTime == 0) {
            try {
                PackageManager pm = RaltaTiaNdcSdk.context.getPackageManager();

                PackageInfo info = pm.getPackageInfo(RaltaTiaNdcSdk.context.getPackageName(), 0);

                // With no send on record, the install time of the package stands in as the last
                // send time.
                lastDailySendTime = info.firstInstallTime;
                XLog.d(logTag, "reset lastDailySendTime to ", lastDailySendTime);
            } catch (PackageManager.NameNotFoundException e) {
                XLog.logException(logTag, e);
            } catch (Exception e) {
                XLog.logException(logTag, e);
            }
        } else if (lastDailySendTime > System.currentTimeMillis()) {
            // The stored send time lies in the future, e.g. the clock was set back.
            XLog.d(logTag, "lastDailySendTime > System.currentTimeMillis()");

            // The stored value and the in-memory time are both reset to now.
            SendingDatabase.getInstance()
                    .updateLastSendTime(SendSingleDb.SendSchedule.DAILY);
            lastDailySendTime = System.currentTimeMillis();
        }

        int offset = getRandomOffset();
        long millisUntilNextSend = getMillisUntilNext(lastDailySendTime, offset);

        final long GMT_MILLISECONDS_PER_DAY = 86_400_000;
        final long GMT_EIGHT_HOURS_IN_MILLISECONDS = 28_800_000;

        // The window runs from the next send time to 16 hours after it: 24h minus 8h added to
        // millisUntilNextSend.
        willSend = SendingConfig.getInstance()
                .checkTimeWindow(
                        lastDailySendTime,
                        millisUntilNextSend,
                        millisUntilNextSend + GMT_MILLISECONDS_PER_DAY - GMT_EIGHT_HOURS_IN_MILLISECONDS
                );

        if (willSend) temporarilySetSendTime();

        return willSend;
    }

    /**
     * Get the amount of milliseconds from the given time to the next Daily Report time.
     */
    public static long getMillisUntilNext(long from, long randomOffset) {
        return getNextSendTime(from, randomOffset) - from;
    }


    /**
     * Get the next time to perform a Daily Report: the next day boundary (GMT) minus the offset,
     * not earlier than from.
     */
    public static long getNextSendTime(long from, long randomOffset) {
        final long GMT_MILLISECONDS_PER_DAY = 86_400_000;

        // round up to a whole day, then subtract the offset
        long nextSendTimeMillisInGmt = ((long) Math.ceil(from / (double) GMT_MILLISECONDS_PER_DAY)) // days
                * GMT_MILLISECONDS_PER_DAY // millis
                - randomOffset; // offset

        // if the time is before from, add a day; if it is a day or more after from (a negative
        // offset), take a day off
        if (nextSendTimeMillisInGmt < from)
            nextSendTimeMillisInGmt += GMT_MILLISECONDS_PER_DAY;
        else if (nextSendTimeMillisInGmt - GMT_MILLISECONDS_PER_DAY >= from)
            nextSendTimeMillisInGmt -= GMT_MILLISECONDS_PER_DAY;

        return nextSendTimeMillisInGmt;
    }

    /**
     * Returns the offset from timeBasis to the next Daily Report, kept within 0 and 24 hours.
     */
    public static long getSendTimeOffset(long timeBasis) {
        // Starts from the next send time using the timezone offset, minus one hour, plus the
        // random offset; the result is then wrapped back into 0 to 24 hours.
        long sendTimeOffset = getNextSendTime(timeBasis, getTimezoneOffset()) - timeBasis - 1_000L * 60L * 60L * 1L + getRandomOffset();

        final long MILLIS_PER_DAY = 86_400_000;

        return
                // if it's in the past, add a day
                (sendTimeOffset < 0 ? sendTimeOffset += MILLIS_PER_DAY :
                        // if it's too far in the future, then take a day off
                        sendTimeOffset > MILLIS_PER_DAY ? sendTimeOffset -= MILLIS_PER_DAY :
                                sendTimeOffset);
    }

    /**
     * Returns the current timezone's milliseconds from GMT.
     */
    protected static long getTimezoneOffset() {
        return TimeZone.getDefault()
                .getOffset(
                        System.currentTimeMillis()
                );
    }

    /**
     * Sets the last send time without saving it to the DB and clears it again after 10 seconds.
     */
    private static void temporarilySetSendTime() {
        XLog.d(logTag, "temporarilySetSendTime()");

        // This blocks a second send during the next ten seconds, before the real send time has
        // been stored.
        lastDailySendTime = System.currentTimeMillis();

        // new Handler() needs a Looper on the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastDailySendTime = 0;
            }
        }, 1_000 * 10L); // 10 secs
    }

    public static int getRandomOffset() {
        if (randomOffset != null && randomOffset != UNSET_RANDOM_OFFSET)
            return randomOffset;

        // read the stored offset from the preferences
        SharedPreferences prefs = RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME,
                Context.MODE_PRIVATE);
        randomOffset = prefs.getInt("pref_random_12_hour_offset",
                UNSET_RANDOM_OFFSET);
        if (randomOffset == UNSET_RANDOM_OFFSET) {
            // none stored: generate one within +/- 12 hours and save it
            randomOffset = new Random().nextInt(86_400_000) -
                    43_200_000;
            saveRandomOffset();
        }

        return randomOffset;
    }

    /**
     * Save the random offset to SharedPreferences.
     */
    private static void saveRandomOffset() {
        RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("pref_random_12_hour_offset", randomOffset)
                .apply();

    }
}
