/*
 * Maps schedule events to the monitors that detect them and decides whether an event holds right
 * now. startMonitor and cancelMonitor hand PERIODIC instructions to PeriodicReceiver and start or
 * stop the event's own monitor for every other event. The Event enum pairs opposite events as
 * complements that share one measurement. pertains runs that measurement and compares the event it
 * reports with the one asked about. manifestEvents picks the events whose monitor class implements
 * HasManifestReceiver; RoutineManager stops these during a refresh.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.schedules.monitors.BatteryLowReceiver;
import com.raltatia.datacollection.schedules.monitors.BatteryOkayReceiver;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.HasLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.LacksLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.PhoneCallEndedReceiver;
import com.raltatia.datacollection.schedules.monitors.PhoneCallStartedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOffReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOnReceiver;
import com.raltatia.datacollection.schedules.monitors.ShutdownReceiver;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationAndTimeChangeReceiver;
import com.raltatia.datacollection.schedules.monitors.SignificantMotionListener;
import com.raltatia.datacollection.schedules.monitors.WifiConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOffReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOnReceiver;
import com.raltatia.datacollection.schedules.periodic.PeriodicReceiver;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashSet;
import java.util.Set;

@Expose public class ScheduleManager {
	private static final String tag = ScheduleManager.class.getSimpleName();

	/**
	 * A PERIODIC instruction must be a PeriodicMonitorInstruction, or the cast throws
	 * ClassCastException.
	 */
	public static void startMonitor(MonitorInstruction instruction) {
		XLog.d(tag, "starting ", instruction.event);

		if (instruction.event == Event.PERIODIC) {
			PeriodicReceiver.getInstance().schedule((PeriodicMonitorInstruction) instruction);
		} else instruction.event.start();
	}

	public static void cancelMonitor(MonitorInstruction instruction) {
		XLog.d(tag, "cancelling ", instruction.event);

		if (instruction.event == Event.PERIODIC) {
			PeriodicReceiver.getInstance().cancel((PeriodicMonitorInstruction) instruction);
		} else instruction.event.stop();
	}

	/**
	 * The name must match an Event constant exactly, or valueOf throws IllegalArgumentException.
	 */
	public static boolean pertainsByName(String event) {
		return pertains(Event.valueOf(event));
	}

	/**
	 * Performs the event's measurement with an empty instruction and checks whether its result
	 * names this event. A null event counts as holding and EMPTY never does. For example, if the
	 * shared screen measurement reports SCREEN_OFF, pertains(SCREEN_OFF) is true and
	 * pertains(SCREEN_ON) is false.
	 */
	public static boolean pertains(ScheduleManager.Event event) {
		if (event == null) return true;
		if (event == Event.EMPTY) return false;

		final SingleMeasurement measurement = event.measurement;
		measurement.perform(MeasurementInstruction.empty());

		return measurement.getResult().getEvent() == event;
	}

	/**
	 * Each constant names its monitor class, and EMPTY has none. Complements and measurements are
	 * wired in the static block, which runs after all constants exist.
	 */
	@Expose public enum Event implements EventMonitor {
		@Expose EMPTY(null),
		PERIODIC(com.raltatia.datacollection.schedules.periodic.PeriodicReceiver.class),
		REFRESH_BASE_ROUTINES(com.raltatia.datacollection.schedules.RefreshBaseRoutines.class),
		SCREEN_ON(ScreenOnReceiver.class), SCREEN_OFF(ScreenOffReceiver.class),
		BATTERY_LOW(BatteryLowReceiver.class), BATTERY_OKAY(BatteryOkayReceiver.class),
		WIFI_ON(WifiOnReceiver.class), WIFI_OFF(WifiOffReceiver.class),
		WIFI_CONNECTED(WifiConnectedReceiver.class), WIFI_DISCONNECTED(WifiDisconnectedReceiver
				.class),
		CALL_STARTED(PhoneCallStartedReceiver.class), CALL_ENDED(PhoneCallEndedReceiver.class),
		SIGNIFICANT_MOTION(SignificantMotionListener.class),
		DEVICE_BOOT(BootReceiver.class),
		DEVICE_SHUTDOWN(ShutdownReceiver.class),
		HAS_RECENT_LOCATION(HasLocationMonitor.class),
		LACKS_RECENT_LOCATION(LacksLocationMonitor.class),
		POWER_CONNECTED(PowerConnectedReceiver.class),
		POWER_DISCONNECTED(PowerDisconnectedReceiver.class),
		SIGNIFICANT_LOCATION_AND_TIME_CHANGE(SignificantLocationAndTimeChangeReceiver.class);

		/**
		 * The opposite event, set on both sides by linkComplement; it is null for unpaired events
		 * such as PERIODIC.
		 */
		private Event complement;
		private SingleMeasurement measurement;
		final Class<? extends EventMonitor> monitorClass;

		static {
			// Complements must be linked before measurements are attached, because
			// attachMeasurement copies a measurement only to an already-set complement. This is
			// how CALL_ENDED's measurement reaches CALL_STARTED. BATTERY_LOW and BATTERY_OKAY are
			// linked but get no measurement.
			SCREEN_ON.linkComplement(SCREEN_OFF);
			BATTERY_LOW.linkComplement(BATTERY_OKAY);
			WIFI_ON.linkComplement(WIFI_OFF);
			DEVICE_BOOT.linkComplement(DEVICE_SHUTDOWN);
			WIFI_CONNECTED.linkComplement(WIFI_DISCONNECTED);
			CALL_STARTED.linkComplement(CALL_ENDED);
			POWER_CONNECTED.linkComplement(POWER_DISCONNECTED);
			HAS_RECENT_LOCATION.linkComplement(LACKS_RECENT_LOCATION);

			SCREEN_ON.attachMeasurement(MeasurementManager.MeasurementClass.SCREEN_ON_OFF);
			WIFI_ON.attachMeasurement(MeasurementManager.MeasurementClass.WIFI_ON_OFF);
			WIFI_CONNECTED.attachMeasurement(MeasurementManager.MeasurementClass.WIFI_CONNECTED);
			POWER_CONNECTED.attachMeasurement(MeasurementManager.MeasurementClass.POWER_ON_OFF);
			DEVICE_BOOT.attachMeasurement(MeasurementManager.MeasurementClass.DEVICE_ON_OFF);
			CALL_ENDED.attachMeasurement(MeasurementManager.MeasurementClass.CALL_IN_OUT);
			HAS_RECENT_LOCATION.attachMeasurement(MeasurementManager.MeasurementClass.CHECK_HAS_RECENT_LOCATION);
		}

		/**
		 * SCREEN_ON.linkComplement(SCREEN_OFF) also makes SCREEN_OFF's complement SCREEN_ON.
		 */
		private void linkComplement(Event _complement) {
			complement = _complement;
			complement.complement = this;
		}

		private void attachMeasurement(SingleMeasurement _measurement) {
			measurement = _measurement;

			if (complement != null) {
				complement.measurement = _measurement;
			}
		}

		/**
		 * Throws for unpaired events, so check hasComplement first.
		 */
		@Expose public Event getComplement() {
			if (complement == null) {
				throw new IllegalArgumentException("This event does not have a complement");
			}

			return complement;
		}

		@Expose public boolean hasComplement() {
			return complement != null;
		}

		/**
		 * False for EMPTY, whose monitor class is null.
		 */
		private boolean hasManifestReceiver() {
			return monitorClass != null && HasManifestReceiver.class.isAssignableFrom(monitorClass);
		}

		public static Set<Event> manifestEvents() {
			Set<Event> events = new HashSet<Event>();

			for (Event currentEvent : Event.values()) {
				if (currentEvent.hasManifestReceiver()) events.add(currentEvent);
			}

			return events;
		}

		Event(Class<? extends EventMonitor> _class) {
			monitorClass = _class;
		}

		/**
		 * Reassigned by resolveMonitor on each start and stop.
		 */
		EventMonitor monitor;

		/**
		 * Most classes resolve to their getInstance(). RefreshBaseRoutines gets a new object each
		 * time, and PeriodicReceiver resolves to null. Any other class, EMPTY's null included,
		 * throws IllegalArgumentException. The method always returns true.
		 */
		private boolean resolveMonitor() {
			if (monitorClass == ScreenOnReceiver.class) {
				monitor = ScreenOnReceiver.getInstance();
			} else if (monitorClass == ScreenOffReceiver.class) {
				monitor = ScreenOffReceiver.getInstance();
			} else if (monitorClass == BootReceiver.class) {
				monitor = BootReceiver.getInstance();
			} else if (monitorClass == ShutdownReceiver.class) {
				monitor = ShutdownReceiver.getInstance();
			} else if (monitorClass == BatteryLowReceiver.class) {
				monitor = BatteryLowReceiver.getInstance();
			} else if (monitorClass == BatteryOkayReceiver.class) {
				monitor = BatteryOkayReceiver.getInstance();
			} else if (monitorClass == WifiOffReceiver.class) {
				monitor = WifiOffReceiver.getInstance();
			} else if (monitorClass == WifiOnReceiver.class) {
				monitor = WifiOnReceiver.getInstance();
			} else if (monitorClass == WifiDisconnectedReceiver.class) {
				monitor = WifiDisconnectedReceiver.getInstance();
			} else if (monitorClass == WifiConnectedReceiver.class) {
				monitor = WifiConnectedReceiver.getInstance();
			} else if (monitorClass == PhoneCallStartedReceiver.class) {
				monitor = PhoneCallStartedReceiver.getInstance();
			} else if (monitorClass == PhoneCallEndedReceiver.class) {
				monitor = PhoneCallEndedReceiver.getInstance();
			} else if (monitorClass == SignificantMotionListener.class) {
				monitor = SignificantMotionListener.getInstance();
			} else if (monitorClass == PowerConnectedReceiver.class) {
				monitor = PowerConnectedReceiver.getInstance();
			} else if (monitorClass == PowerDisconnectedReceiver.class) {
				monitor = PowerDisconnectedReceiver.getInstance();
			} else if (monitorClass == HasLocationMonitor.class) {
				monitor = HasLocationMonitor.getInstance();
			} else if (monitorClass == LacksLocationMonitor.class) {
				monitor = LacksLocationMonitor.getInstance();
			} else if (monitorClass == RefreshBaseRoutines.class) {
				monitor = new RefreshBaseRoutines();
			} else if (monitorClass == SignificantLocationAndTimeChangeReceiver.class) {
				monitor = SignificantLocationAndTimeChangeReceiver.getInstance();
			} else if (monitorClass == PeriodicReceiver.class) {
				monitor = null;
			} else throw new IllegalArgumentException("Unknown scheduler type");

			return true;
		}

		@Override public void start() {
			resolveMonitor();
			if (monitor != null) monitor.start();
		}

		/**
		 * PERIODIC is skipped because its resolved monitor is null and monitor.stop() would throw.
		 */
		@Override public void stop() {
			if (this != PERIODIC) {
				resolveMonitor();
				monitor.stop();
			}
		}
	}
}
