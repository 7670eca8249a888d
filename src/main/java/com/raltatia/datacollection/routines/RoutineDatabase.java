/*
 * Stores routines as many flat rows in one SQLite table and answers the scheduler's questions from
 * those rows. saveRoutine expands a routine's schedule and its interrupter sessions into rows
 * keyed by NAME and EVENT, and the SCHEDULE, MEASUREMENT, SESSION, INTERRUPTER, IS_WAITING and
 * PDC_* columns mark what each row means. The query methods filter and group those rows into
 * measurement and monitor instructions, waiting events and interrupter events. Interruption state
 * lives in the INTERRUPTED column: updateInterrupted sets it on all rows of the affected routines,
 * and the reads then skip or select those rows. Every method uses one static SQLiteDatabase opened
 * by getInstance, and the nested helper builds and migrates the table from the Field enum.
 */
package com.raltatia.datacollection.routines;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.schedules.MonitorInstruction;
import com.raltatia.datacollection.schedules.PeriodicMonitorInstruction;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleByEvent;
import com.raltatia.datacollection.schedules.ScheduleBySession;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

public class RoutineDatabase implements Database {
    private static final String TAG = RoutineDatabase.class.getSimpleName();
    private static RoutineDatabase instance;
    /**
     * Shared by all instance methods. Only getInstance assigns it, so it stays null until the
     * first getInstance call.
     */
    private static SQLiteDatabase db;
    private static DatabaseHelper dbHelper;

    /**
     * The literal column name "NAME", for callers outside this class that build queries against
     * the table.
     */
    public static final String nameColumn = Field.NAME.name();

    /**
     * Only builds the helper and does not open the file. The SDK's static context must already be
     * set when the first getInstance call reaches this line.
     */
    private RoutineDatabase() {
        dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    /**
     * Adds an autoincrement _id ahead of one column for each Field constant, with definitions
     * taken from DbUtils.getColumnDefinitions.
     */
    private static String createTableSql() {
        return "create table " + DatabaseHelper.TABLE_ROUTINE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + Field.createColumnsSql() + " )";
    }

    /**
     * Double-checked under the class lock. db is checked as well as instance, so if the instance
     * exists but db is null, the writable database is still opened before returning.
     */
    public static RoutineDatabase getInstance() {
        if (instance == null || db == null) {
            synchronized (RoutineDatabase.class) {
                if (instance == null) {
                    instance = new RoutineDatabase();
                }
                if (db == null) {
                    db = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return db;
    }


    /**
     * Replaces every row for this routine name inside one transaction, so readers never see a
     * half-written routine. If any insert throws, setTransactionSuccessful is never reached, and
     * endTransaction in the finally rolls the routine back and closes the transaction.
     */
    public RoutineDatabase saveRoutine(Routine r) {
        db.beginTransaction();
        try {
            // Deleting first makes a save of an existing name replace that routine instead of
            // adding a second copy of its rows. The name is quoted with sqlEscapeString.
            DbUtils.execSql(db, "delete from " + DatabaseHelper.TABLE_ROUTINE
                            + " where " + Field.NAME + " = " + DatabaseUtils.sqlEscapeString(r.getName()) + ";"
            );
            // These base columns are copied into every row below through the ContentValues copy
            // constructor, so each row carries NAME, VERSION and SAVE.
            ContentValues values = new ContentValues();
            values.put(Field.NAME.name(), r.getName());
            values.put(Field.VERSION.name(), r.getVersion());
            values.put(Field.SAVE.name(), r.isSaveable());

            Schedule s = r.getSchedule();
            // Each measurement event gets two rows. One is a REFRESH_BASE_ROUTINES row whose
            // SCHEDULE names the event; the other is the event row holding the measurement class
            // and listener flag. For example, events A and B produce four rows.
            if (s instanceof ScheduleByEvent) {
                for (ScheduleManager.Event e : ((ScheduleByEvent) r.getSchedule()).getMeasurementEvents()) {

                    ContentValues updateRoutines = new ContentValues(values);
                    updateRoutines.put(Field.EVENT.name(), ScheduleManager.Event.REFRESH_BASE_ROUTINES.name());
                    updateRoutines.put(Field.SCHEDULE.name(), e.name());
                    db.insert(DatabaseHelper.TABLE_ROUTINE, null, updateRoutines);

                    ContentValues eventValues = new ContentValues(values);
                    eventValues.put(Field.EVENT.name(), e.name());
                    eventValues.put(Field.MEASUREMENT.name(), r.getMeasurement().getMeasurementClass().name());
                    eventValues.put(Field.LISTENER_REQD.name(), (r.getMeasurement() instanceof HasRequiredListeners) ? 1 : 0);
                    db.insert(DatabaseHelper.TABLE_ROUTINE, null, eventValues);
                }
            } else if (s instanceof SchedulePeriodic) {
                // getPeriodicMonitors, getMonitorsForEvent and getScheduledMonitors all read this
                // row, because it is the only row with SCHEDULE=PERIODIC and the delay and period.
                // Its EVENT is the schedule's own event.
                ContentValues eventValues = new ContentValues(values);
                eventValues.put(Field.EVENT.name(), ((SchedulePeriodic) s).getEvent().name());
                eventValues.put(Field.SCHEDULE.name(), ScheduleManager.Event.PERIODIC.name());
                eventValues.put(Field.PDC_DELAY.name(), ((SchedulePeriodic) s).getDelay());
                eventValues.put(Field.PDC_PERIOD.name(), ((SchedulePeriodic) s).getPeriod());
                eventValues.put(Field.PDC_WAKE.name(), "");
                db.insert(DatabaseHelper.TABLE_ROUTINE, null, eventValues);

                // Required events get IS_WAITING=0. A non-null IS_WAITING is what setWaiting,
                // getEventsForRoutine and isWaitingForEvent look for, so these rows are the ones
                // those methods act on.
                for (ScheduleManager.Event e : ((SchedulePeriodic) s).getRequiredEvents()) {
                    ContentValues schedValues = new ContentValues(values);
                    schedValues.put(Field.EVENT.name(), e.name());
                    schedValues.put(Field.IS_WAITING.name(), 0);
                    db.insert(DatabaseHelper.TABLE_ROUTINE, null, schedValues);
                }

                // The PERIODIC event row holds the measurement. getPeriodicMeasurementInstructions
                // reads it by name whenever the period fires.
                ContentValues listenerValues = new ContentValues(values);
                listenerValues.put(Field.EVENT.name(), ScheduleManager.Event.PERIODIC.name());
                listenerValues.put(Field.MEASUREMENT.name(), r.getMeasurement().getMeasurementClass().name());
                listenerValues.put(Field.LISTENER_REQD.name(), (r.getMeasurement() instanceof HasRequiredListeners) ? 1 : 0);
                db.insert(DatabaseHelper.TABLE_ROUTINE, null, listenerValues);

            } else if (s instanceof ScheduleBySession) {
                // The measurement is passed only for a session schedule, so its start and stop
                // rows carry it. The interrupter rows below get null.
                insertSessionRoutines(((ScheduleBySession) s).getSession(), Field.SESSION, values, r.getMeasurement());
            }

            // interrupters
            for (Session i : r.getSessions()) {
                // Interrupter sessions add rows flagged in INTERRUPTER instead of SESSION.
                // updateInterrupted and getInterrupterEvents use these rows.
                insertSessionRoutines(i, Field.INTERRUPTER, values, null);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return this;
    }

    /**
     * With wait true, only the routine's rows for that event become 1. With wait false, the event
     * is ignored and every row of the routine with IS_WAITING >= 0 becomes 0. Rows with a null
     * IS_WAITING never match, because null >= 0 is not true in SQL.
     */
    public void setWaiting(String routineName, ScheduleManager.Event event, boolean wait) {
        ContentValues enableWaiting = new ContentValues();

        int routinesWaiting = 0;
        if (wait) {
            routinesWaiting = 1;
        }
        enableWaiting.put(Field.IS_WAITING.name(), routinesWaiting);
        db.update(DatabaseHelper.TABLE_ROUTINE,
                enableWaiting,
                Field.NAME + "=" + DatabaseUtils.sqlEscapeString(routineName) + " AND " + Field.IS_WAITING + ">=0 " + (wait ? "AND " + Field.EVENT + "=" + '\'' + event + '\'' : ""), null);
    }


    /**
     * Returns the EVENT of each row of the routine whose IS_WAITING is set, whether it is 0 or 1.
     * Those are the required-event rows of a periodic schedule. valueOf throws
     * IllegalArgumentException if a stored name is not an Event constant.
     */
    public List<ScheduleManager.Event> getEventsForRoutine(String routineName) {
        List<ScheduleManager.Event> events = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.EVENT +
                " from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.NAME + "=" + DatabaseUtils.sqlEscapeString(routineName) + " and " + Field.IS_WAITING + ">=0", null);
        if (cursor.moveToFirst()) {
            do {
                events.add(ScheduleManager.Event.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * No grouping here, so an event is listed once for each routine row that waits on it. Any
     * order is possible.
     */
    public List<ScheduleManager.Event> getWaitingEvents() {
        List<ScheduleManager.Event> waitingEvents = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.EVENT +
                " from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.IS_WAITING + "=1", null);
        if (cursor.moveToFirst()) {
            do {
                waitingEvents.add(ScheduleManager.Event.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return waitingEvents;
    }



    /**
     * Counts rows with a non-empty IS_WAITING for the event. Because the SQL compares count(*) >
     * 0, the result is always 0 or 1. The statement is compiled on every call and closed after it.
     */
    public boolean isWaitingForEvent(ScheduleManager.Event event) {
        SQLiteStatement checkForWaiting = db.compileStatement("select count(*)>0 from " + DatabaseHelper.TABLE_ROUTINE
                + " where " + Field.IS_WAITING + " is not null AND " + Field.IS_WAITING + "<>'' AND " + Field.EVENT + "=" + '\'' + event + '\'');
        long waitingCount = checkForWaiting.simpleQueryForLong();
        checkForWaiting.close();
        return waitingCount == 1;
    }

    /**
     * Returns names of those routines that are waiting for the specified event
     *
     * @param event the event being waited for
     * @return Those routines, waiting for the event
     */
    public List<String> getRoutineNamesForEvent(ScheduleManager.Event event) {
        List<String> routineNames = new ArrayList<>();
        // PERIODIC short-circuits to an empty list without querying. For other events, group by 1
        // returns each waiting routine name once.
        if (event != ScheduleManager.Event.PERIODIC) {
            Cursor cursor = db.rawQuery("select " + Field.NAME +
                    " from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.EVENT + " = '" + event + "' and " + Field.IS_WAITING + " = 1  group by 1;", null);

            if (cursor.moveToFirst()) {
                do {
                    routineNames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return routineNames;
    }





    // From sessions, interrupters
    private void insertSessionRoutines(Session s, Field sessionOrInterrupter, ContentValues values, Measurement m) {
        ContentValues eventValues = new ContentValues(values);
        eventValues.put(Field.EVENT.name(), s.getStart().name());
        eventValues.put(sessionOrInterrupter.name(), true);
        if (m != null) {
            eventValues.put(Field.MEASUREMENT.name(), m.getMeasurementClass().name());
        }
        db.insert(DatabaseHelper.TABLE_ROUTINE, null, eventValues);

        ContentValues updateRoutines = new ContentValues(values);
        updateRoutines.put(Field.EVENT.name(), ScheduleManager.Event.REFRESH_BASE_ROUTINES.name());
        updateRoutines.put(Field.SCHEDULE.name(), s.getStart().name());
        db.insert(DatabaseHelper.TABLE_ROUTINE, null, updateRoutines);

        for (ScheduleManager.Event e : s.getEnds()) {
            ContentValues baseValues = new ContentValues(values);
            baseValues.put(Field.EVENT.name(), e.name());
            baseValues.put(Field.SCHEDULE.name(), s.getStart().name());
            db.insert(DatabaseHelper.TABLE_ROUTINE, null, baseValues);

            ContentValues stopValues = new ContentValues(values);
            stopValues.put(Field.EVENT.name(), e.name());
            stopValues.put(sessionOrInterrupter.name(), false);
            if (m != null) {
                stopValues.put(Field.MEASUREMENT.name(), m.getMeasurementClass().name());
            }
            db.insert(DatabaseHelper.TABLE_ROUTINE, null, stopValues);

            ContentValues updateValues = new ContentValues(values);
            updateValues.put(Field.EVENT.name(), ScheduleManager.Event.REFRESH_BASE_ROUTINES.name());
            updateValues.put(Field.SCHEDULE.name(), e.name());
            db.insert(DatabaseHelper.TABLE_ROUTINE, null, updateValues);

        }
    }

    /**
     * Returns one instruction for each row of the event that has a measurement and is not
     * interrupted, where INTERRUPTED is null or not 1. No grouping is done, so duplicates are
     * possible. SESSION is passed as text and is null for non-session rows, and SAVE becomes true
     * only when stored as 1.
     */
    List<MeasurementInstruction> getMeasurementInstructions(ScheduleManager.Event event) {
        List<MeasurementInstruction> instructions = new ArrayList<>();
        if (event != ScheduleManager.Event.PERIODIC) {
            Cursor cursor = db.rawQuery("select " + Field.NAME + ", " + Field.MEASUREMENT + ", " +
                            Field.SESSION + ", " + Field.SAVE +
                            " from " + DatabaseHelper.TABLE_ROUTINE +
                            " where " + Field.EVENT + " = '" + event + "' and " + Field.MEASUREMENT + " is not null  and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null " + ");",
                    null
            );
            if (cursor.moveToFirst()) {
                do {
                    instructions.add(new MeasurementInstruction(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return instructions;
    }

    /**
     * Same filter as getMeasurementInstructions, but fixed to the PERIODIC event and one routine
     * name. The session argument is always an empty string.
     */
    List<MeasurementInstruction> getPeriodicMeasurementInstructions(String routineName) {
        List<MeasurementInstruction> instructions = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.NAME + ", " + Field.MEASUREMENT + ", " +
                        Field.SAVE +
                        " from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.EVENT + " = '" + ScheduleManager.Event.PERIODIC + "' and " + Field.NAME + " = " + DatabaseUtils.sqlEscapeString(routineName) + " "
                        + " and " + Field.MEASUREMENT + " is not null  and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null " + ");",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                instructions.add(new MeasurementInstruction(cursor.getString(0), cursor.getString(1), "", cursor.getInt(2) == 1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return instructions;
    }

    /*
     * Monitors
     */
    List<MonitorInstruction> getInterrupterMonitors() {
        List<MonitorInstruction> instructions = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.EVENT + " from " + DatabaseHelper.TABLE_ROUTINE
                        + " where " + Field.INTERRUPTER + " = 0 " + " group by 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                instructions.add(new MonitorInstruction(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return instructions;
    }

    /**
     * Only the one row written per periodic save has SCHEDULE=PERIODIC, so grouping by name yields
     * at most one instruction. A name that is unknown or not periodic gives an empty list.
     */
    public List<MonitorInstruction> getPeriodicMonitors(String name) {
        List<MonitorInstruction> instructions = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.NAME + ", " + Field.PDC_DELAY + ", " + Field.PDC_PERIOD +
                        "  from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.NAME + " = " + DatabaseUtils.sqlEscapeString(name) + " and " + Field.SCHEDULE + " is not null  and " + Field.SCHEDULE + " = '" + ScheduleManager.Event.PERIODIC + "'"
                        + "  group by 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                instructions.add(new PeriodicMonitorInstruction(cursor.getString(0), cursor.getLong(1), cursor.getLong(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return instructions;
    }

    /**
     * Makes two passes. The first returns the distinct non-PERIODIC schedules named by this
     * event's rows. For example, with ev=REFRESH_BASE_ROUTINES, it yields a monitor for every
     * start, end or measurement event recorded in those REFRESH rows. The second adds periodic
     * monitors whose own event is ev. Both passes skip interrupted rows.
     */
    public List<MonitorInstruction> getMonitorsForEvent(ScheduleManager.Event ev) {
        List<MonitorInstruction> monitorInstructions = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.SCHEDULE +
                        " from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.EVENT + " = '" + ev + "' and " + Field.SCHEDULE + " is not null  and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null ) and " + Field.SCHEDULE + " <> '" + ScheduleManager.Event.PERIODIC + "'"
                        + " group by 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                monitorInstructions.add(new MonitorInstruction(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        Cursor periodicCursor = db.rawQuery("select " + Field.NAME + ", " + Field.PDC_DELAY + ", " + Field.PDC_PERIOD +
                        "  from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.EVENT + " = '" + ev + "' and " + Field.SCHEDULE + " = '" + ScheduleManager.Event.PERIODIC + "' "
                        + " and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null );",
                null
        );
        if (periodicCursor.moveToFirst()) {
            do {
                monitorInstructions.add(new PeriodicMonitorInstruction(periodicCursor.getString(0), periodicCursor.getLong(1), periodicCursor.getLong(2)));
            } while (periodicCursor.moveToNext());
        }
        periodicCursor.close();

        return monitorInstructions;
    }


    /**
     * Chooses which HAVING clause getListenerMeasurements applies to each measurement group.
     */
    enum Status {
        INTERRUPTED,
        NOT_INTERRUPTED
    }

    /**
     * Groups listener-required rows by measurement class, and SQL min and max ignore nulls. For a
     * group with INTERRUPTED values {null, 1}, min is 1, so the class counts as INTERRUPTED. For
     * {null, 0}, max is 0, so it counts as NOT_INTERRUPTED. A group with all nulls gives a null
     * max, so it counts as NOT_INTERRUPTED. A group with {0, 1} matches neither clause and is
     * returned by neither call.
     */
    List<MeasurementInstruction> getListenerMeasurements(Status status) {
        List<MeasurementInstruction> instructions = new ArrayList<>();
        String interruptedString = status == Status.INTERRUPTED ?
                " having (min(" + Field.INTERRUPTED + ")=1 and min(" + Field.INTERRUPTED + ") is not null) " :
                " having (max(" + Field.INTERRUPTED + ")=0 or max(" + Field.INTERRUPTED + ") is  null) ";

        String query = ("select " + Field.MEASUREMENT +
                " from " + DatabaseHelper.TABLE_ROUTINE +
                " where " + Field.MEASUREMENT + " is not null  and " + Field.LISTENER_REQD + " = 1  and " + Field.LISTENER_REQD + " is not null  group by 1 "
                + interruptedString
                + ";");
        XLog.d(TAG, query);
        Cursor cursor = db.rawQuery(query, null
        );
        if (cursor.moveToFirst()) {
            do {
                XLog.d(TAG, "new row");
                instructions.add(new MeasurementInstruction("", cursor.getString(0), null, false));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return instructions;
    }

    /**
     * Returns the distinct start events of interrupter sessions, which are rows with INTERRUPTER =
     * 1.
     */
    List<String> getInterrupterEvents() {
        List<String> events = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.EVENT +
                        " from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.INTERRUPTER + " is not null  and " + Field.INTERRUPTER + " = 1 "
                        + " group by 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                events.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }


    /**
     * Only the periodic schedule row stores PDC_DELAY, so this returns each distinct event that a
     * periodic schedule is tied to.
     */
    public List<String> getPeriodicEvents() {
        List<String> events = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.EVENT +
                        " from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.PDC_DELAY + " is not null "
                        + " group by 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                events.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * Passes the event's constant name on as the string updateInterrupted compares against EVENT.
     */
    InterruptedChanges applyInterruption(ScheduleManager.Event ev) {
        return updateInterrupted(ev.name());
    }

    /**
     * max(interrupter) over the event's rows is null when no row has the event or all of them
     * leave INTERRUPTER null. It is 1 or 0 when any interrupter start or stop row uses the event.
     * The query spells the table and column in lowercase, which matches because SQLite identifiers
     * are case-insensitive.
     */
    boolean hasInterrupters(ScheduleManager.Event ev) {

        XLog.d(TAG, "Checking interrupters for ", ev);
        SQLiteStatement checkIfInterrupters = db.compileStatement("select max(interrupter) from routines where event ='" + ev + "'");
        String interrupterSet = checkIfInterrupters.simpleQueryForString();
        checkIfInterrupters.close();
        if (interrupterSet == null) {
            XLog.d(TAG, "NO! interrupters for ", ev);
            return false;
        }
        XLog.d(TAG, "interrupters for ", ev, " is ", interrupterSet.equals("1") || interrupterSet.equals("0"));
        return (interrupterSet.equals("1") || interrupterSet.equals("0"));
    }

    /**
     * Records whether updateInterrupted changed any rows in each direction, so the caller knows
     * which side of an interruption the event triggered.
     */
    static class InterruptedChanges {
        private final boolean interrupted, uninterrupted;

        boolean isInterrupted() {
            return interrupted;
        }

        boolean isUninterrupted() {
            return uninterrupted;
        }

        InterruptedChanges(boolean interrupted, boolean uninterrupted) {
            this.interrupted = interrupted;
            this.uninterrupted = uninterrupted;
        }
    }

    /**
     * The first update marks every row of routines that have an interrupter start row for this
     * event. It leaves alone rows whose INTERRUPTER is 0, so the stop rows of the interruption
     * stay unmarked. The second update clears every row of routines that have an interrupter stop
     * row for the event. Each count is the number of rows matched, so a rerun with the same event
     * still reports true.
     */
    InterruptedChanges updateInterrupted(String event) {
        ContentValues interrupted = new ContentValues();
        interrupted.put(Field.INTERRUPTED.name(), 1);
        int interruptCount = db.update(DatabaseHelper.TABLE_ROUTINE, interrupted,
                Field.NAME + " in (select " + Field.NAME + " from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.EVENT + " = " + DatabaseUtils.sqlEscapeString(event) + " AND " + Field.INTERRUPTER + " = 1) AND (" + Field.INTERRUPTER + " <> 0 or " + Field.INTERRUPTER + " is null)", null);
        ContentValues unInterrupted = new ContentValues();
        unInterrupted.put(Field.INTERRUPTED.name(), 0);
        int unInterruptCount = db.update(DatabaseHelper.TABLE_ROUTINE, unInterrupted,
                Field.NAME + " in (select " + Field.NAME + " from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.EVENT + " = " + DatabaseUtils.sqlEscapeString(event) + " AND " + Field.INTERRUPTER + " = 0) ", null);
        return new InterruptedChanges(interruptCount > 0, unInterruptCount > 0);
    }

    /*
     * Monitors of interrupted schedules
     */
    List<MonitorInstruction> getScheduledMonitors() {
        List<MonitorInstruction> instructions = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.SCHEDULE +
                        " from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.SCHEDULE + " is not null  and " + Field.SCHEDULE + " <>'" + ScheduleManager.Event.PERIODIC.name() + "' group by " + Field.SCHEDULE + " having min(" + Field.INTERRUPTED + ") = 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                instructions.add(new MonitorInstruction(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();


        Cursor periodicCursor = db.rawQuery("select " + Field.NAME + ", " + Field.PDC_DELAY + ", " + Field.PDC_PERIOD +
                        "  from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.SCHEDULE + " is not null  and " + Field.SCHEDULE + " ='" + ScheduleManager.Event.PERIODIC.name() + "' and " + Field.INTERRUPTED + " = 1 ;",
                null
        );
        if (periodicCursor.moveToFirst()) {
            do {
                instructions.add(new PeriodicMonitorInstruction(periodicCursor.getString(0), periodicCursor.getLong(1), periodicCursor.getLong(2)));
            } while (periodicCursor.moveToNext());
        }
        periodicCursor.close();


        return instructions;
    }

    /*
     * Sessions' measurements
     */
    List<MeasurementInstruction> getSessionMeasurements() {
        List<MeasurementInstruction> instructions = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.NAME + ", " + Field.MEASUREMENT +
                        " from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.MEASUREMENT + " is not null  AND " + Field.SESSION + "=1"
                        + " group by " + Field.MEASUREMENT + " having min(" + Field.INTERRUPTED + ") = 1 ;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                instructions.add(new MeasurementInstruction(cursor.getString(0), cursor.getString(1), "1", false));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return instructions;
    }

    // Helper
    List<String> getRoutineNamesByEventName(String ev) {
        List<String> routineNames = new ArrayList<>();
        Cursor cursor = db.rawQuery("select " + Field.NAME +
                        " from " + DatabaseHelper.TABLE_ROUTINE +
                        " where " + Field.EVENT + " is not null  AND " + Field.EVENT + "=" + DatabaseUtils.sqlEscapeString(ev) + " group by 1;",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                routineNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return routineNames;
    }


    /**
     * Deletes all rows first, then calls DbUtils.resetTable on the same table. Both steps run
     * outside a transaction.
     */
    RoutineDatabase clearAll() {
        DbUtils.execSql(db, "delete from " + DatabaseHelper.TABLE_ROUTINE);
        DbUtils.resetTable(db, DatabaseHelper.TABLE_ROUTINE);
        return this;
    }

    /**
     * Removes every row of the name, like the first step of saveRoutine but with no transaction
     * and no reinsert. An unknown name deletes nothing.
     */
    RoutineDatabase deleteRoutine(String name) {
        DbUtils.execSql(db, "delete from " + DatabaseHelper.TABLE_ROUTINE + " where " + Field.NAME + "=" + DatabaseUtils.sqlEscapeString(name));
        return this;
    }

    /*
     * DB
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String TABLE_ROUTINE = "routines";

        DatabaseHelper(Context context) {
            super(context, TABLE_ROUTINE, null, 4024);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbUtils.execSql(db, createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper's default onDowngrade throws. Routing through onUpgrade instead
            // runs the same generated statements whichever direction the version moved.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Field.getUpgradeStatements passes both versions, the table name and every Field
            // constant to DbUtils. The statements it returns are executed in list order.
            List<String> statements = Field.getUpgradeStatements(newVersion, oldVersion, TABLE_ROUTINE);
            for (String statement : statements) {
                DbUtils.execSql(db, statement);
            }
        }
    }

    /**
     * Each constant's name() is used as a column name in every query above, so renaming a constant
     * renames its column. The type and version number given to each constant are passed to DbUtils
     * through DbField to generate the column definitions and upgrade statements.
     */
    private enum Field implements DbField {
        NAME(String.class, 4000),
        VERSION(Integer.class, 4000),
        EVENT(String.class, 4000),
        PDC_DELAY(Integer.class, 4000),
        PDC_PERIOD(Integer.class, 4000),
        PDC_WAKE(Integer.class, 4000),
        SESSION(Integer.class, 4000),
        SCHEDULE(String.class, 4000),
        INTERRUPTER(Integer.class, 4000),
        IS_WAITING(Integer.class, 4024),
        MEASUREMENT(String.class, 4000),
        SAVE(Boolean.class, 4023),
        LISTENER_REQD(Integer.class, 4002),
        INTERRUPTED(Integer.class, 4000);

        final Class type;
        final int databaseVersion;

        Field(Class type, int databaseVersion) {
            this.type = type;
            this.databaseVersion = databaseVersion;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return databaseVersion;
        }

        private static String createColumnsSql() {
            // Passes every constant, in declaration order, to DbUtils with NO_SESSION_SUFFIXES to
            // produce the column list spliced into createTableSql.
            return DbUtils.getColumnDefinitions(values(), DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        }

        public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String table) {
            return DbUtils.getUpgradeStatements(newVersion, oldVersion, table, values(), DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        }
    }

}
