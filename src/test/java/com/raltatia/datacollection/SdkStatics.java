/*
 * reset walks the declared fields of each listed class and skips instance fields and static
 * strings, enums and ints. It clears static maps and collections in place and sets the other
 * non-final statics to false, 0L or null. Last, it sets Installation's collectionSpeed to -1.
 */
package com.raltatia.datacollection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * The SDK keeps its databases, receivers, caches and flags in statics, which outlive one
 * Robolectric test's application: this empties them, so that each test starts the SDK afresh.
 */
public final class SdkStatics {
	private static final String[] CLASSES = {"routines.RoutineDatabase", "routines.RoutineManager",
			"schedules.periodic.AlarmDatabase", "schedules.periodic.PeriodicReceiver", "schedules.monitors.ScreenOnReceiver",
			"schedules.monitors.ScreenOffReceiver", "schedules.monitors.PowerConnectedReceiver",
			"schedules.monitors.PowerDisconnectedReceiver", "schedules.monitors.WifiChangeReceiver",
			"schedules.monitors.PhoneStateReceiver", "schedules.monitors.HasLocationMonitor",
			"schedules.monitors.CheckHasLocationMonitor", "schedules.monitors.SignificantLocationAndTimeChangeReceiver",
			"measurements.MeasurementDatabase", "measurements.CoreMeasurementSessionDatabase",
			"measurements.CoreReportDatabase", "measurements.CoreSpeedDatabase", "measurements.CoreMeasurement",
			"measurements.continuous.ServiceStateMonitor", "measurements.continuous.SignalStrengthMonitor",
			"sending.SendingDatabase", "sending.SendingConfig", "sending.DailySendingConfig", "sending.SendAll$Upload"};

	public static void reset() throws Exception {
		for (String name : CLASSES) {
			for (Field f : Class.forName("com.raltatia.datacollection." + name).getDeclaredFields()) {
				Class<?> t = f.getType();
				if (!Modifier.isStatic(f.getModifiers()) || t == String.class || t.isEnum() || t == int.class)
					continue;
				f.setAccessible(true);
				Object value = f.get(null);
				// Containers are cleared in place, which works even when the field is final.
				if (value instanceof Map)
					((Map<?, ?>) value).clear();
				else if (value instanceof Collection)
					((Collection<?>) value).clear();
				else if (!Modifier.isFinal(f.getModifiers()))
					f.set(null, t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : t.isPrimitive() ? f.get(null) : null);
			}
		}
		// collectionSpeed is set directly because Installation is not among the listed classes.
		Field speed = Class.forName("com.raltatia.datacollection.measurements.invariable.Installation").getDeclaredField("collectionSpeed");
		speed.setAccessible(true);
		speed.setInt(null, -1);
	}
}
