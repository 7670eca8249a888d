package com.raltatia.datacollection.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.raltatia.datacollection.SdkStatics;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.CoreMeasurementSessionDatabase;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.schedules.ScheduleManager.Event;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.talbevio.host.HostSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.raltatia.datacollection.CollectionRoutinesServiceTest.alarms;

@RunWith(RobolectricTestRunner.class)
public class RoutineManagerTest {
	private final HostSession host = new HostSession();

	@Before
	public void setUp() throws Exception {
		SdkStatics.reset();
		host.boot();
		host("grant android.permission.ACCESS_NETWORK_STATE");
	}

	@Test
	public void screenAndPowerEventsRunTheirSessionsAndTheCellsAlarm() throws Exception {
		host("broadcast " + Intent.ACTION_SCREEN_ON);
		host("battery 50 1");
		host("wait 20");
		assertTrue(composite("cells") > 0);
		host("battery 50 0");
		host("broadcast " + Intent.ACTION_SCREEN_OFF);
		host("wait 20");
		assertTrue(endedSessions("screen_session") > 0);
		assertTrue(endedSessions("power_session") > 0);
	}

	@Test
	public void aCallRunsTheCallSessionAndTheInCallRoutine() throws Exception {
		host("broadcast android.intent.action.PHONE_STATE state=OFFHOOK");
		host("wait 20");
		assertTrue(composite("in_call") > 0);
		host("broadcast android.intent.action.PHONE_STATE state=IDLE");
		host("wait 20");
		assertTrue(endedSessions("calls") > 0);
		assertFalse(alarms().containsKey("in_call"));
	}

	@Test
	public void screenOffInterruptsTheCellsRoutineUntilScreenOn() throws Exception {
		assertTrue(alarms().containsKey("cells"));
		host("broadcast " + Intent.ACTION_SCREEN_OFF);
		assertFalse(alarms().containsKey("cells"));
		assertEquals(1, DatabaseUtils.longForQuery(RoutineDatabase.getInstance().getDatabase(),
				"select min(INTERRUPTED) from routines where NAME = 'cells' and PDC_PERIOD is not null", null));
		host("broadcast " + Intent.ACTION_SCREEN_ON);
		assertTrue(alarms().containsKey("cells"));
	}

	@Test
	public void aRoutineWaitsForItsRequiredEventAndRunsWhenItComes() throws Exception {
		host("network mobile");
		RoutineManager.addRoutine(Routine.getBuilder().setName("needs_wifi").setVersion(1)
				.setPeriodicMeasurement(new CoreMeasurement(), new SchedulePeriodic(Event.DEVICE_BOOT, 1000, 600000)
						.addRequiredEvent(Event.WIFI_CONNECTED)).build());
		RoutineManager.refresh();
		host("wait 20");
		assertEquals(1, DatabaseUtils.longForQuery(RoutineDatabase.getInstance().getDatabase(),
				"select IS_WAITING from routines where NAME = 'needs_wifi' and EVENT = 'WIFI_CONNECTED'", null));
		assertEquals(0, composite("needs_wifi"));

		host("network wifi");
		host("wait 20");
		assertTrue(composite("needs_wifi") > 0);
	}

	private void host(String command) throws Exception {
		host.command(command.split(" "));
		host.pump();
	}

	private static long composite(String routine) {
		return DatabaseUtils.queryNumEntries(MeasurementDatabase.getInstance().getDatabase(), "composite_measurements",
				"NAME = ?", new String[]{routine});
	}

	private static long endedSessions(String routine) {
		return DatabaseUtils.queryNumEntries(CoreMeasurementSessionDatabase.getInstance().getDatabase(),
				"composite_measurement_sessions", "NAME = ? and TIME_a is not null and TIME_b is not null", new String[]{routine});
	}
}
