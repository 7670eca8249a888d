package com.raltatia.datacollection.schedules.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.routines.RoutineDatabase;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.PeriodicMonitorInstruction;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.XLog;

/**
 * Keeps one repeating AlarmManager alarm per periodic routine, named by the routine. When an alarm
 * goes off, this receiver (declared in the manifest) asks RoutineManager to run that routine as a
 * PERIODIC event. The time an alarm was created is kept in AlarmDatabase, so scheduling a routine
 * whose alarm is still set keeps its phase instead of pushing it back by the delay again. Times are
 * elapsed realtime: alarms do not outlive a reboot, and a new phase starts after one.
 */
public class PeriodicReceiver extends BroadcastReceiver implements EventMonitor {
    private static final String TAG = PeriodicReceiver.class.getSimpleName();
    public static final String ACTION = "com.raltatia.datacollection.PERIODIC";

    /**
     * Used for schedule and cancel. The system builds its own instances to deliver alarms.
     */
    private static PeriodicReceiver instance;

    /**
     * The system builds the manifest receiver with this constructor.
     */
    public PeriodicReceiver() { }

    public static PeriodicReceiver getInstance() {
        if (instance == null) {
            instance = new PeriodicReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The name extra is put there by getPendingIntent.
        XLog.d(TAG, "alarm for ", intent.getStringExtra(RoutineDatabase.nameColumn));
        RoutineManager.startRoutineService(ScheduleManager.Event.PERIODIC, intent);
    }

    /**
     * The routine name is the alarm id: it picks the PendingIntent (through its request code) and
     * travels as the "NAME" extra that RoutineManager reads.
     */
    private static PendingIntent getPendingIntent(String name, int flags) {
        Intent intent = new Intent(RaltaTiaNdcSdk.context, PeriodicReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra(RoutineDatabase.nameColumn, name);
        // PendingIntent identity ignores extras, so the request code is what keeps routines apart.
        // Two names with the same hashCode share one PendingIntent.
        return PendingIntent.getBroadcast(RaltaTiaNdcSdk.context, name.hashCode(), intent, flags);
    }

    /**
     * The first alarm goes off the delay after the alarm was created, then once every period. A
     * zero or negative period sets a single alarm.
     */
    public void schedule(PeriodicMonitorInstruction instruction) {
        String name = instruction.getName();
        // Elapsed realtime, the same clock as the stored create time and the
        // ELAPSED_REALTIME_WAKEUP alarms.
        long now = SystemClock.elapsedRealtime();
        AlarmDatabase alarmDatabase = AlarmDatabase.getInstance();

        // A create time of 0 counts as none stored.
        long createTime = alarmDatabase.getLastCreateTime(name);
        // FLAG_NO_CREATE returns null instead of creating one. That tests whether the
        // PendingIntent still exists, which it does not after cancel or a reboot.
        boolean alarmSet = getPendingIntent(name, PendingIntent.FLAG_NO_CREATE) != null;
        // If either is missing a new phase starts from now, and that time is saved.
        if (createTime == 0 || !alarmSet) {
            createTime = now;
            alarmDatabase.setAlarm(name, createTime);
        }

        long triggerAt = createTime + instruction.getDelay();
        long period = instruction.getPeriod();
        // Moves a past trigger to the first period boundary strictly after now, which keeps the
        // phase. Example: create 0, delay 1,000, period 5,000 and now 12,000 give 1,000 + 3 ×
        // 5,000 = 16,000. A single alarm in the past is left as it is, and AlarmManager fires it
        // right away.
        if (triggerAt < now && period > 0) {
            triggerAt += ((now - triggerAt) / period + 1) * period;
        }

        XLog.d(TAG, "scheduling ", name, " at ", triggerAt, " every ", period);
        AlarmManager alarmManager = (AlarmManager) RaltaTiaNdcSdk.context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses the routine's PendingIntent and refreshes its extras, so
        // setting the alarm replaces any earlier one for this routine.
        PendingIntent pendingIntent = getPendingIntent(name, PendingIntent.FLAG_UPDATE_CURRENT);
        if (period > 0) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, period, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
    }

    /**
     * Cancels the routine's alarm and its PendingIntent, so the next schedule starts a new phase.
     */
    public void cancel(PeriodicMonitorInstruction instruction) {
        XLog.d(TAG, "cancelling ", instruction.getName());
        // FLAG_NO_CREATE means cancelling an unset alarm creates nothing.
        PendingIntent pendingIntent = getPendingIntent(instruction.getName(), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) RaltaTiaNdcSdk.context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well makes schedule's FLAG_NO_CREATE check find no
            // alarm.
            pendingIntent.cancel();
        }
    }

    /**
     * PERIODIC has no monitor of its own to start: its alarms are set and cancelled per routine
     * through schedule and cancel.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
