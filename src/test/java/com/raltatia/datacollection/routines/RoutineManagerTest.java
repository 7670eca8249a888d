/*
 * Drives routines through a HostSession that boots the SDK and replays device events given as
 * space-separated commands; host() sends each one and then pumps the session. The assertions read
 * what the routines left behind. composite counts composite_measurements rows by routine name,
 * endedSessions counts session rows that have both a start and an end time, and alarms() lists the
 * scheduled alarms by routine name. setUp resets the SDK's static state, boots the host and grants
 * network-state permission. Other tests call RoutineManager, MeasurementManager, Event and
 * CrashCatcher directly.
 */
package com.raltatia.datacollection.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.raltatia.datacollection.SdkStatics;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.CoreMeasurementSessionDatabase;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.schedules.ScheduleManager.Event;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.talbevio.host.HostSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.raltatia.datacollection.CollectionRoutinesServiceTest.alarms;

@RunWith(RobolectricTestRunner.class)
public class RoutineManagerTest {
	/**
	 * JUnit creates a new test instance per test method, so each test gets its own HostSession.
	 */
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
		// Each wait command runs before the databases are read, giving the triggered routines time
		// to store their rows.
		host("wait 20");
		assertTrue(composite("cells") > 0);
		// The second battery command changes only its last argument from 1 to 0. Screen off then
		// follows, and both sessions must end with TIME_a and TIME_b set.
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
		host("broadcast android.intent.action.PHONE_STATE state=IDLE android.telecom.extra.CALL_DISCONNECT_CAUSE=3");
		host("wait 20");
		assertTrue(endedSessions("calls") > 0);
		// The disconnect cause 3 from the broadcast's extra must land in CE_CODE of the calls
		// session row. longForQuery reads the first column of the first row.
		assertEquals(3, DatabaseUtils.longForQuery(CoreMeasurementSessionDatabase.getInstance().getDatabase(),
				"select CE_CODE from composite_measurement_sessions where NAME = 'calls'", null));
		// After the call goes idle, no in_call alarm remains.
		assertFalse(alarms().containsKey("in_call"));
	}

	@Test
	public void screenOffInterruptsTheCellsRoutineUntilScreenOn() throws Exception {
		assertTrue(alarms().containsKey("cells"));
		host("broadcast " + Intent.ACTION_SCREEN_OFF);
		assertFalse(alarms().containsKey("cells"));
		// min(INTERRUPTED) being 1 means every cells row with a period is marked interrupted, not
		// just one.
		assertEquals(1, DatabaseUtils.longForQuery(RoutineDatabase.getInstance().getDatabase(),
				"select min(INTERRUPTED) from routines where NAME = 'cells' and PDC_PERIOD is not null", null));
		host("broadcast " + Intent.ACTION_SCREEN_ON);
		assertTrue(alarms().containsKey("cells"));
	}

	@Test
	public void aRoutineWaitsForItsRequiredEventAndRunsWhenItComes() throws Exception {
		host("network mobile");
		// The routine starts on boot with the two given durations but also requires
		// WIFI_CONNECTED, which is missing while the network is mobile.
		RoutineManager.addRoutine(Routine.getBuilder().setName("needs_wifi").setVersion(1)
				.setPeriodicMeasurement(new CoreMeasurement(), new SchedulePeriodic(Event.DEVICE_BOOT, 1000, 600000)
						.addRequiredEvent(Event.WIFI_CONNECTED)).build());
		RoutineManager.refresh();
		host("wait 20");
		// IS_WAITING is 1 on the WIFI_CONNECTED row, and no composite rows exist until the wifi
		// network appears.
		assertEquals(1, DatabaseUtils.longForQuery(RoutineDatabase.getInstance().getDatabase(),
				"select IS_WAITING from routines where NAME = 'needs_wifi' and EVENT = 'WIFI_CONNECTED'", null));
		assertEquals(0, composite("needs_wifi"));

		host("network wifi");
		host("wait 20");
		assertTrue(composite("needs_wifi") > 0);
	}

	@Test
	public void aRepeatedReadingOfTheSameRoutineAndTimeStillFinishes() throws Exception {
		// The same instruction object with the same time, 1000, is performed twice. The second
		// measurement must still finish and hold per-SIM results.
		MeasurementInstruction instruction = new MeasurementInstruction("twice", new CoreMeasurement(), "", false);
		instruction.setInstructionTime(1000L);
		CoreMeasurement second = new CoreMeasurement();
		boolean[] finished = {false};
		second.addFinishListener(() -> finished[0] = true);
		new CoreMeasurement().performMultiSim(instruction, null);
		second.performMultiSim(instruction, null);
		host("wait 20");
		assertTrue(finished[0]);
		assertFalse(second.getResultsBySim().isEmpty());
	}

	@Test
	public void theEmptyInstructionAndDailyMeasureNothing() throws Exception {
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Every thread's uncaught exceptions are collected. The previous handler is restored in
		// finally, even if the join is interrupted.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		try {
			// The thread set is taken before execute, so only measurement threads started by it
			// are joined, up to 5 seconds each. Their failures are therefore recorded before the
			// assertion.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			MeasurementManager.execute(MeasurementInstruction.empty());
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.getName().equals("MEASUREMENT_THREAD"))
					t.join(5000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(errors.toString(), errors.isEmpty());
		// The DAILY class is performed directly with the empty instruction. The test fails only if
		// this throws.
		MeasurementManager.MeasurementClass.DAILY.perform(MeasurementInstruction.empty());
	}

	@Test
	public void aRoutineThatFailsToSaveLeavesNoTransactionOpen() throws Exception {
		// The anonymous measurement reports a null measurement class, which makes addRoutine throw
		// NullPointerException.
		Measurement noClass = new Measurement() {
			@Override public void perform(MeasurementInstruction instruction) { }
			@Override public MeasurementManager.MeasurementClass getMeasurementClass() { return null; }
		};
		try {
			RoutineManager.addRoutine(Routine.getBuilder().setName("no_class").setVersion(1)
					.setPeriodicMeasurement(noClass, new SchedulePeriodic(Event.SCREEN_ON, 1000, 600000)).build());
			fail();
		} catch (NullPointerException expected) {
		}
		// Even after the exception, the routines database must not be left inside a transaction.
		assertFalse(RoutineDatabase.getInstance().getDatabase().inTransaction());
	}

	@Test
	public void stoppingTheShutdownMonitorThatNeverStartedDoesNotThrow() {
		// Stopping without a prior start must return normally; there is nothing else to check.
		Event.DEVICE_SHUTDOWN.stop();
	}

	@Test
	public void anUncaughtExceptionGoesOnToTheHandlerInstalledBefore() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		try {
			// The static instance is cleared so getInstance builds a new CrashCatcher after the
			// handler above is set, and takes that handler as the one it passes on to.
			Field instance = CrashCatcher.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			CrashCatcher.getInstance();
			final RuntimeException crash = new RuntimeException("crash");
			Thread thread = new Thread(() -> { throw crash; });
			thread.start();
			thread.join();
			// assertSame checks identity: the exact exception thrown in the thread must reach the
			// earlier handler.
			assertSame(crash, passedOn[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	private void host(String command) throws Exception {
		// Splitting on single spaces means no command argument can contain a space.
		host.command(command.split(" "));
		host.pump();
	}

	private static long composite(String routine) {
		return DatabaseUtils.queryNumEntries(MeasurementDatabase.getInstance().getDatabase(), "composite_measurements",
				"NAME = ?", new String[]{routine});
	}

	/**
	 * Only rows with both TIME_a and TIME_b set count, so a session that started but never ended
	 * is left out.
	 */
	private static long endedSessions(String routine) {
		return DatabaseUtils.queryNumEntries(CoreMeasurementSessionDatabase.getInstance().getDatabase(),
				"composite_measurement_sessions", "NAME = ? and TIME_a is not null and TIME_b is not null", new String[]{routine});
	}
}
