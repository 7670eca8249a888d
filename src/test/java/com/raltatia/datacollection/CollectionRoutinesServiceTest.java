/*
 * Checks the data collection SDK's routines and alarms under Robolectric. Before each test, the
 * SDK's statics are emptied and a HostSession boots. The tests then drive it with start and stop
 * calls, broadcasts, waits and pumps, and read back the routines table, the measurement tables and
 * the scheduled alarms. They cover the routines present after boot, the period set by each speed,
 * what stopping removes, and the restart after a boot broadcast.
 */
package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.raltatia.datacollection.CollectionRoutinesService.CollectionSpeed;
import com.raltatia.datacollection.measurements.CoreMeasurementSessionDatabase;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.routines.RoutineDatabase;
import com.raltatia.datacollection.routines.RoutineManager;
import com.talbevio.host.HostSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectionRoutinesServiceTest {
	private final HostSession host = new HostSession();

	@Before
	public void setUp() throws Exception {
		// The reset must come before boot, because the statics outlive the previous test's
		// application.
		SdkStatics.reset();
		host.boot();
	}

	@Test
	public void theAppStartsCollectionWithItsRoutinesAndAlarms() {
		// distinct and order by 1 make the joined string independent of insertion order and
		// duplicate rows, but any missing or extra name fails the comparison.
		assertEquals("calls,cells,daily,in_call,power_session,screen_session,speeds,speeds_wifi,wifi", DatabaseUtils.stringForQuery(
				RoutineDatabase.getInstance().getDatabase(), "select group_concat(NAME) from (select distinct NAME from routines order by 1)", null));
		// The cells alarm must repeat at the period stored in its row, and the daily alarm every
		// 86400000 ms, which is 24 h.
		assertEquals(Long.valueOf(cellsPeriod()), alarms().get("cells"));
		assertEquals(Long.valueOf(86400000L), alarms().get("daily"));
	}

	@Test
	public void eachSpeedSetsItsOwnCorePeriod() throws Exception {
		// Starting at Long.MAX_VALUE lets the first speed pass; each later speed, from SLOWER to
		// FASTEST, must give a strictly shorter cells period than the one before.
		long slower = Long.MAX_VALUE;
		for (CollectionSpeed speed : new CollectionSpeed[]{CollectionSpeed.SLOWER, CollectionSpeed.STANDARD,
				CollectionSpeed.FASTER, CollectionSpeed.FASTEST}) {
			RaltaTiaNdcSdk.startDataCollection(speed);
			host.pump();
			// The speed's level must be saved in Installation, and the cells alarm must be
			// rescheduled to the new period.
			assertEquals(speed.speedLevel, Installation.getCollectionSpeed());
			assertEquals(Long.valueOf(cellsPeriod()), alarms().get("cells"));
			assertTrue(cellsPeriod() < slower);
			slower = cellsPeriod();
		}
	}

	@Test
	public void stoppingRemovesTheRoutinesAndLaterEventsSaveNothing() throws Exception {
		host.command(new String[]{"broadcast", Intent.ACTION_SCREEN_ON});
		host.command(new String[]{"wait", "20"});
		long rows = compositeRows();
		// A screen-on broadcast and a wait must store at least one composite measurement or
		// session; otherwise the unchanged count checked later would prove nothing.
		assertTrue(rows > 0);

		RaltaTiaNdcSdk.stopDataCollection();
		host.pump();
		// Stopping must leave the routines table empty and no cells alarm scheduled.
		assertEquals(0, DatabaseUtils.queryNumEntries(RoutineDatabase.getInstance().getDatabase(), "routines"));
		assertEquals(null, alarms().get("cells"));
		host.command(new String[]{"broadcast", Intent.ACTION_SCREEN_OFF});
		host.command(new String[]{"broadcast", Intent.ACTION_SCREEN_ON});
		host.command(new String[]{"wait", "20"});
		// A full screen off/on cycle after stopping must leave the row count exactly as it was.
		assertEquals(rows, compositeRows());
	}

	@Test
	public void aBootRestartsCollectionAtTheSavedSpeed() throws Exception {
		RaltaTiaNdcSdk.startDataCollection(CollectionSpeed.FASTEST);
		host.pump();
		long fastest = cellsPeriod();
		// The routines are gone, and a reboot leaves no alarm set.
		RoutineManager.clearRoutines();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Each alarm is cancelled through the real AlarmManager by its own PendingIntent, so only
		// the boot broadcast can bring the cells alarm back.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			am.cancel(alarm.operation);

		host.command(new String[]{"broadcast", Intent.ACTION_BOOT_COMPLETED});
		host.pump();
		// The restored period must equal the one FASTEST gave, which shows the saved speed was
		// used rather than a default.
		assertEquals(Long.valueOf(fastest), alarms().get("cells"));
		assertTrue(alarms().containsKey("daily"));
	}

	private static long cellsPeriod() {
		// longForQuery reads the first column of the first row and throws when no cells row with a
		// period exists.
		return DatabaseUtils.longForQuery(RoutineDatabase.getInstance().getDatabase(),
				"select PDC_PERIOD from routines where NAME = 'cells' and PDC_PERIOD is not null", null);
	}

	private static long compositeRows() {
		// This sums the rows of both tables, so a save into either one changes the total.
		return DatabaseUtils.queryNumEntries(MeasurementDatabase.getInstance().getDatabase(), "composite_measurements")
				+ DatabaseUtils.queryNumEntries(CoreMeasurementSessionDatabase.getInstance().getDatabase(), "composite_measurement_sessions");
	}

	/** The SDK's alarms: routine name to repeat interval. */
	public static Map<String, Long> alarms() {
		// The map is keyed by the NAME extra of each alarm's saved intent, so two alarms with the
		// same NAME keep only the last interval read, and a routine without an alarm gives null
		// from get.
		Map<String, Long> alarms = new HashMap<>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("NAME"), alarm.getIntervalMs());
		return alarms;
	}
}
