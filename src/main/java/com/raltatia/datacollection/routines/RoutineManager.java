/*
 * Runs data-collection routines as an Android service that reacts to schedule events. Callers use
 * the static methods: startRoutineService packs an event (and, for PERIODIC, a routine name) into
 * an intent, and onStartCommand unpacks it. The synchronized dispatchEvent then sends due data,
 * handles a periodic routine or a base refresh, applies interruption changes, and runs the
 * measurements and starts the monitors tied to the event. Routine data lives in RoutineDatabase.
 * Six static maps cache its answers per event or routine name for the life of the process, and
 * every method that changes routines clears them all.
 */
package com.raltatia.datacollection.routines;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.schedules.MonitorInstruction;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.periodic.AlarmDatabase;
import com.raltatia.datacollection.sending.SendAll;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Expose public class RoutineManager extends Service {
	/**
	 * Per event, whether any routine waits on it. A missing entry means the database has not been
	 * asked yet, and a null database answer is stored as false.
	 */
	private static Map<ScheduleManager.Event, Boolean> eventsToWaitFor = new HashMap<ScheduleManager.Event,
			Boolean>();
	private static Map<ScheduleManager.Event, List<MeasurementInstruction>> measurementsByEvent =
			new HashMap<ScheduleManager.Event, List<MeasurementInstruction>>();
	private static Map<ScheduleManager.Event, List<MonitorInstruction>> monitorsByEvent = new HashMap<ScheduleManager.Event,
			List<MonitorInstruction>>();
	private static Map<ScheduleManager.Event, Boolean> interruptedCache = new HashMap<ScheduleManager.Event,
			Boolean>();
	private static Map<String, List<ScheduleManager.Event>> eventsByRoutine = new HashMap<String, List<ScheduleManager
			.Event>>();
	/**
	 * Per routine name, the periodic measurement instructions; the same instruction objects are
	 * executed on every run.
	 */
	private static Map<String, List<MeasurementInstruction>> periodicMeasurementsCache
			= new HashMap<String, List<MeasurementInstruction>>();

	@Override public void onCreate() {
		super.onCreate();
		CrashCatcher.getInstance();
	}

	/**
	 * With no app context it only logs and no service starts. For PERIODIC the routine name is
	 * copied from sourceIntent; a null sourceIntent raises the caught NullPointerException, and an
	 * empty name is sent.
	 */
	public static void startRoutineService(ScheduleManager.Event event, Intent sourceIntent) {
		if (RaltaTiaNdcSdk.context == null)
			XLog.error(RoutineManager.class.getSimpleName(), "App context is null, this really shouldn't happen");
		else {
			Intent intent = new Intent(RaltaTiaNdcSdk.context, RoutineManager.class);
			intent.putExtra("event_name", event);

			if (event == ScheduleManager.Event.PERIODIC) {
				String routineName = "";

				try {
					routineName = sourceIntent.getStringExtra(RoutineDatabase.nameColumn);
				} catch (NullPointerException e) {
					XLog.error(RoutineManager.class.getSimpleName(), "Routine name must not be " +
							"null for periodic routines");
				}

				intent.putExtra(RoutineDatabase.nameColumn, routineName);
			}

			RaltaTiaNdcSdk.context.startService(intent);
		}
	}

	/**
	 * Each map is refilled from RoutineDatabase on its next lookup, so any cached list that held a
	 * changed routine's instructions is dropped.
	 */
	private static void clearCaches() {
		periodicMeasurementsCache.clear();
		measurementsByEvent.clear();
		monitorsByEvent.clear();
		interruptedCache.clear();
		eventsByRoutine.clear();
		eventsToWaitFor.clear();
	}

	/**
	 * Order matters: the database is emptied first, then the caches, then stored alarms no longer
	 * named by a periodic routine are deleted.
	 */
	@Expose public static void clearRoutines() {
		RoutineDatabase.getInstance().clearAll();

		clearCaches();
		registerPeriodicAlarms();
	}

	@Expose public static void remove(String name) {
		// Periodic monitors are cancelled before deleteRoutine, while the database can still list
		// them for this name.
		for (MonitorInstruction r : RoutineDatabase.getInstance().getPeriodicMonitors(name)) {
			ScheduleManager.cancelMonitor(r);
		}

		RoutineDatabase.getInstance().deleteRoutine(name);

		// The event caches hold the removed routine's instructions too, so every cache is cleared
		// rather than only the entries keyed by this name.
		clearCaches();
	}

	/**
	 * Names of PERIODIC routines serve as alarm ids, so each stored alarm whose id matches no such
	 * routine is deleted.
	 */
	private static void registerPeriodicAlarms() {
		List<String> alarmIds = RoutineDatabase.getInstance().getRoutineNamesByEventName(
				ScheduleManager.Event.PERIODIC.name());
		AlarmDatabase.getInstance().deleteAlarmsNotIn(alarmIds);
	}

	@Expose public static void addRoutine(Routine routine) {
		RoutineDatabase.getInstance().saveRoutine(routine);
		clearCaches();
	}

	/**
	 * Look for waiting routines and bring them to the surface again, if they should be triggered
	 *
	 * @param event the event that just fired
	 */
	private static void retryWaitingRoutines(final ScheduleManager.Event event) {
		// On a cache miss the database is asked once; the answer is reused until the caches are
		// cleared or runRoutine sets the event to true.
		Boolean waitsForEvent = eventsToWaitFor.get(event);

		if (waitsForEvent == null) {
			RoutineDatabase dbRoutine = RoutineDatabase.getInstance();
			waitsForEvent = dbRoutine.isWaitingForEvent(event);
			if (waitsForEvent == null) waitsForEvent = false;
			eventsToWaitFor.put(event, waitsForEvent);

			XLog.d(RoutineManager.class.getSimpleName(), "getEventsToWaitFor had to use DB");
		}

		if (waitsForEvent) {
			RoutineDatabase dbRoutine = RoutineDatabase.getInstance();
			final List<String> waitingRoutines = dbRoutine.getRoutineNamesForEvent(event);

			// Waiting flags are cleared first; a routine whose events still don't pertain sets its
			// flag again in runRoutine.
			for (String waitingRoutine : waitingRoutines)
				dbRoutine.setWaiting(waitingRoutine, event, false);

			XLog.d(RoutineManager.class.getSimpleName(), "Found ", waitingRoutines.size(), " " +
					"waiting, will see if they are eligible to run");

			// The retry runs 2000 ms later on the calling thread's Looper, which for
			// onStartCommand is the main thread; it uses the routine list captured here.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					for (String waitingRoutine : waitingRoutines)
						runRoutine(waitingRoutine);
				}
			}, 2000);
		}
	}

	private static void runMeasurementsForEvent(ScheduleManager.Event event) {
		retryWaitingRoutines(event);

		List<MeasurementInstruction> measurementInstructions = measurementsByEvent.get(event);

		if (measurementInstructions == null) {
			measurementInstructions = RoutineDatabase.getInstance()
					.getMeasurementInstructions(event);
			measurementsByEvent.put(event, measurementInstructions);

			XLog.d(RoutineManager.class.getSimpleName(), "runMeasurementsForEvent could not " +
					"use cache ", event);
		} else
			XLog.d(RoutineManager.class.getSimpleName(), "runMeasurementsForEvent used " +
					"cache ", event);

		for (MeasurementInstruction currentMeasurementInstruction : measurementInstructions) {
			// Cached instructions are reused across events, so the instruction time is reset to -1
			// before each execution.
			currentMeasurementInstruction.setInstructionTime(-1);
			MeasurementManager.execute(currentMeasurementInstruction);
		}
	}

	/**
	 * Starts (NOT_INTERRUPTED) or stops (INTERRUPTED) the continuous listeners required by the
	 * listener measurements of that status. Each measurement must implement HasRequiredListeners
	 * or the cast throws ClassCastException. Any other status throws IllegalStateException, but
	 * only once a listener is reached.
	 */
	private static void updateMonitors(RoutineDatabase dbRoutine, RoutineDatabase.Status status) {
		List<MeasurementInstruction> listenerMeasurements = dbRoutine.getListenerMeasurements(
				status);

		for (MeasurementInstruction currentInstruction : listenerMeasurements) {
			for (ContinuousMonitor currentListener : ((HasRequiredListeners)
					currentInstruction.getMeasurement()).getRequiredListeners()) {
				if (status == RoutineDatabase.Status.NOT_INTERRUPTED) currentListener.start();
				else if (status == RoutineDatabase.Status.INTERRUPTED) currentListener.stop();
				else throw new IllegalStateException("Status must be NOT_INTERRUPTED or " +
							"INTERRUPTED for starting/stopping ContinuousMonitors");
			}
		}
	}

	private static void startMonitorsForEvent(ScheduleManager.Event event) {
		// A refresh restarts the listeners of non-interrupted routines before the event's own
		// monitors start.
		if (event == ScheduleManager.Event.REFRESH_BASE_ROUTINES)
			updateMonitors(RoutineDatabase.getInstance(), RoutineDatabase.Status.NOT_INTERRUPTED);

		List<MonitorInstruction> monitorInstructions = monitorsByEvent.get(event);

		if (monitorInstructions == null) {
			monitorInstructions = RoutineDatabase.getInstance().getMonitorsForEvent(event);
			monitorsByEvent.put(event, monitorInstructions);
		}

		for (MonitorInstruction currentMonitorInstruction : monitorInstructions) {
			ScheduleManager.startMonitor(currentMonitorInstruction);
		}
	}

	private static void handleInterruptedChanges(ScheduleManager.Event event) {
		Boolean hasInterrupters = interruptedCache.get(event);

		if (hasInterrupters == null) {
			hasInterrupters = RoutineDatabase.getInstance().hasInterrupters(event);
			interruptedCache.put(event, hasInterrupters);
		}

		if (hasInterrupters) {
			RoutineDatabase dbRoutine = RoutineDatabase.getInstance();
			RoutineDatabase.InterruptedChanges interruptedChanges =
					dbRoutine.applyInterruption(event);

			final Boolean interrupted = interruptedChanges.isInterrupted();
			final Boolean uninterrupted = interruptedChanges.isUninterrupted();

			// On interruption the order is: stop required listeners, cancel scheduled monitors,
			// start session measurements, then start interrupter monitors.
			if (interrupted) {
				updateMonitors(dbRoutine, RoutineDatabase.Status.INTERRUPTED);

				List<MonitorInstruction> scheduledMonitors = dbRoutine.getScheduledMonitors();
				for (MonitorInstruction currentMonitorInstruction : scheduledMonitors) {
					ScheduleManager.cancelMonitor(currentMonitorInstruction);
				}

				List<MeasurementInstruction> sessions = dbRoutine.getSessionMeasurements();
				for (MeasurementInstruction currentSessionInstruction : sessions) {
					MeasurementManager.startSession(currentSessionInstruction);
				}

				List<MonitorInstruction> interrupters = dbRoutine.getInterrupterMonitors();
				for (MonitorInstruction currentInterrupter : interrupters) {
					ScheduleManager.startMonitor(currentInterrupter);
				}
			}

			// Both flags can be true; the interruption steps then run first and the listeners are
			// restarted after them.
			if (uninterrupted) updateMonitors(dbRoutine, RoutineDatabase.Status.NOT_INTERRUPTED);
		}
	}

	@Expose public static void refresh() {
		startRoutineService(ScheduleManager.Event.REFRESH_BASE_ROUTINES, null);
	}

	/**
	 * A failure reading the event falls back to REFRESH_BASE_ROUTINES, so a START_STICKY restart
	 * rebuilds the routines. That includes the null intent such a restart delivers.
	 */
	@Override public int onStartCommand(Intent sourceIntent, int flags, int startId) {
		ScheduleManager.Event event;

		try {
			event = (ScheduleManager.Event) sourceIntent.getSerializableExtra("event_name");
		} catch (Exception e) {
			event = ScheduleManager.Event.REFRESH_BASE_ROUTINES;
		}

		// On boot the base routines are refreshed first, and then DEVICE_BOOT itself is
		// dispatched.
		if (event == ScheduleManager.Event.DEVICE_BOOT)
			dispatchEvent(ScheduleManager.Event.REFRESH_BASE_ROUTINES, sourceIntent);

		dispatchEvent(event, sourceIntent);

		return START_STICKY;
	}

	/**
	 * For each waited-on event that now pertains, updates the database's interrupted state under
	 * that event's name.
	 */
	private static void expireCompletedRoutines() {
		RoutineDatabase dbRoutine = RoutineDatabase.getInstance();
		List<ScheduleManager.Event> waitingEvents = dbRoutine.getWaitingEvents();

		for (ScheduleManager.Event currentEvent : waitingEvents)
			if (ScheduleManager.pertains(currentEvent))
				dbRoutine.updateInterrupted(currentEvent.name());
	}

	/**
	 * For each stored periodic event name that pertains now, updates its interrupted state and
	 * starts its monitors. A name that is not an Event constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static void runPendingRoutines() {
		RoutineDatabase dbRoutine = RoutineDatabase.getInstance();
		List<String> periodicEvents = dbRoutine.getPeriodicEvents();

		for (String currentEvent : periodicEvents) {
			if (ScheduleManager.pertainsByName(currentEvent)) {
				dbRoutine.updateInterrupted(currentEvent);
				startMonitorsForEvent(ScheduleManager.Event.valueOf(currentEvent));
			}
		}
	}

	private static List<ScheduleManager.Event> getEventsForRoutine(String routineName) {
		List<ScheduleManager.Event> events = eventsByRoutine.get(routineName);

		if (events == null) {
			events = RoutineDatabase.getInstance().getEventsForRoutine(routineName);
			eventsByRoutine.put(routineName, events);
		}

		return events;
	}

	/**
	 * Runs a routine's periodic measurements only when all of its events pertain. At the first
	 * event that doesn't, it marks the routine as waiting on that event, sets the waiting cache to
	 * true, starts the event's monitor and returns. For example, with SCREEN_ON and WIFI_CONNECTED
	 * required and the screen off, it waits on SCREEN_ON. When SCREEN_ON is dispatched, the retry
	 * checks WIFI_CONNECTED next.
	 */
	private static void runRoutine(String routineName) {
		// This local list shadows the static field of the same name, which is why the field is
		// reached below as RoutineManager.eventsToWaitFor.
		List<ScheduleManager.Event> eventsToWaitFor = getEventsForRoutine(routineName);

		for (ScheduleManager.Event currentEvent : eventsToWaitFor) {
			if (!ScheduleManager.pertains(currentEvent)) {
				XLog.d(RoutineManager.class.getSimpleName(), "Event ", currentEvent, " does not " +
						"pertain so not running ", routineName);
				RoutineDatabase.getInstance().setWaiting(routineName, currentEvent, true);
				// The "nothing waits on this event" answer cached earlier no longer holds.
				RoutineManager.eventsToWaitFor.put(currentEvent, true);
				currentEvent.start();
				return;
			}
		}

		if (eventsToWaitFor.size() == 0)
			XLog.d(RoutineManager.class.getSimpleName(), "For ", routineName, " there's no " +
					"need to wait " +
					"for any events");
		else XLog.d(RoutineManager.class.getSimpleName(), "For ", routineName, " all events " +
				"pertain");

		List<MeasurementInstruction> measurementsInstructions = periodicMeasurementsCache
				.get(routineName);

		if (measurementsInstructions == null) {
			measurementsInstructions = RoutineDatabase.getInstance()
					.getPeriodicMeasurementInstructions(routineName);
			periodicMeasurementsCache.put(routineName, measurementsInstructions);
		} else
			XLog.d(RoutineManager.class.getSimpleName(), "runPeriodicMeasurement used cache");

		for (MeasurementInstruction currentMeasurementInstruction : measurementsInstructions) {
			currentMeasurementInstruction.setInstructionTime(-1);
			MeasurementManager.execute(currentMeasurementInstruction);
		}
	}

	/**
	 * Called after the refresh has stopped every manifest-receiver event, so the waited-on events
	 * are started again.
	 */
	private static void startStoredEvents() {
		RoutineDatabase dbRoutine = RoutineDatabase.getInstance();

		for (ScheduleManager.Event queuedEvent : dbRoutine.getWaitingEvents())
			queuedEvent.start();
	}

	/**
	 * Synchronized on the class, so dispatches run one at a time. Due data is sent for every
	 * event, EMPTY included. For a refresh the order is: expire, stop manifest events, restart
	 * waited-on events, interruption changes, pending periodic routines, then the event's
	 * measurements and monitors.
	 */
	private static synchronized void dispatchEvent(
			ScheduleManager.Event event, Intent sourceIntent) {

		SendAll.sendIfDue();

		if (event == ScheduleManager.Event.EMPTY) return;

		if (event == ScheduleManager.Event.PERIODIC) {
			// PERIODIC needs a source intent carrying the routine name, which startRoutineService
			// puts under RoutineDatabase.nameColumn.
			String routineName = sourceIntent.getStringExtra(RoutineDatabase.nameColumn);
			runRoutine(routineName);
		}

		if (event == ScheduleManager.Event.REFRESH_BASE_ROUTINES) {
			expireCompletedRoutines();

			Set<ScheduleManager.Event> manifestEvents = ScheduleManager.Event
					.manifestEvents();
			for (ScheduleManager.Event currentEvent : manifestEvents) {
				XLog.d(RoutineManager.class.getSimpleName(), "Stopping event ", currentEvent);
				currentEvent.stop();
			}

			startStoredEvents();
		}

		handleInterruptedChanges(event);

		if (event == ScheduleManager.Event.REFRESH_BASE_ROUTINES) runPendingRoutines();

		runMeasurementsForEvent(event);
		startMonitorsForEvent(event);
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

}
