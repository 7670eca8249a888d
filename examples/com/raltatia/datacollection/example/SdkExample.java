package com.raltatia.datacollection.example;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.CoreMeasurementSession;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.UiMeasurement;
import com.raltatia.datacollection.measurements.speedtest.SpeedSettingsDialog;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;

import java.util.List;

/**
 * An example of the SDK's public calls that the launcher does not make itself, run inside the
 * started app. The host starts it as a service, one call at a time:
 *
 *   service start com.raltatia.datacollection.example.SdkExample call=version
 *   service start com.raltatia.datacollection.example.SdkExample call=listen
 *   service start com.raltatia.datacollection.example.SdkExample call=start speed=FASTER
 *   service start com.raltatia.datacollection.example.SdkExample call=stop
 *   service start com.raltatia.datacollection.example.SdkExample call=unlisten
 *   service start com.raltatia.datacollection.example.SdkExample call=speedsettings
 *
 * version prints the SDK's version calls; listen registers a listener with each of the three
 * listener registries (CoreMeasurement, UiMeasurement, CoreMeasurementSession's call drops) and runs
 * one UiMeasurement, whose refresh is what UiMeasurement's listeners hear; start runs
 * startDataCollection at the given speed (SLOWER, STANDARD, FASTER, FASTEST, NONE), stop runs
 * stopDataCollection; unlisten removes the listeners; speedsettings opens the speed test's settings
 * dialog, whose OK applies to the speed tests started later. Everything that comes back is printed as a
 * line starting "example:".
 */
public class SdkExample extends Service {

	/**
	 * The listeners are static so that listen and unlisten, which come in separate service starts,
	 * pass the same instances. Removal needs the object that was added.
	 */
	private static final OnMeasurementListener coreListener = new Printer("CoreMeasurement");
	private static final OnMeasurementListener uiListener = new Printer("UiMeasurement");
	private static final OnMeasurementListener callDropListener = new Printer("CoreMeasurementSession call drop");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves call null, so it ends in the "unknown call null" branch.
		String call = intent == null ? null : intent.getStringExtra("call");
		try {
			if ("version".equals(call)) {
				print("getSdkVersionCode() = " + RaltaTiaNdcSdk.getSdkVersionCode());
				print("getSdkClientCode() = " + RaltaTiaNdcSdk.getSdkClientCode());
				print("getSdkVersionFull() = " + RaltaTiaNdcSdk.getSdkVersionFull());
			} else if ("listen".equals(call)) {
				CoreMeasurement.addListener(coreListener);
				UiMeasurement.addListener(uiListener);
				CoreMeasurementSession.addCallDropListener(callDropListener);
				// Running one UiMeasurement gives UiMeasurement's listeners a result to hear.
				// Without it, listen would only register.
				MeasurementManager.execute(new MeasurementInstruction("example_ui", new UiMeasurement(), null, false));
				print("listening");
			} else if ("unlisten".equals(call)) {
				CoreMeasurement.removeListener(coreListener);
				UiMeasurement.removeListener(uiListener);
				CoreMeasurementSession.removeCallDropListener(callDropListener);
				print("not listening");
			} else if ("start".equals(call)) {
				// valueOf throws on a missing or unknown speed name. The catch below prints that
				// as "start failed".
				CollectionRoutinesService.CollectionSpeed speed =
						CollectionRoutinesService.CollectionSpeed.valueOf(intent.getStringExtra("speed"));
				RaltaTiaNdcSdk.startDataCollection(speed);
				print("startDataCollection(" + speed + ")");
			} else if ("speedsettings".equals(call)) {
				SpeedSettingsDialog.show(this);
				print("speed settings dialog shown");
			} else if ("stop".equals(call)) {
				RaltaTiaNdcSdk.stopDataCollection();
				print("stopDataCollection()");
			} else {
				print("unknown call " + call);
			}
		} catch (Exception e) {
			// Every failure is printed rather than thrown, so stopSelf still runs.
			print(call + " failed: " + e);
		}
		// The service stops after each call. Registered listeners stay, because they are held
		// statically and by the registries.
		stopSelf();
		// The service is not restarted if the process is killed, so a call never runs twice.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static void print(String line) {
		System.out.println("example: " + line);
	}

	/** Prints each result it is told of: its event and the values it would save. */
	private static class Printer implements OnMeasurementListener {
		private final String registry;

		Printer(String registry) {
			this.registry = registry;
		}

		@Override
		public void onMeasurement(Saveable result) {
			if (result == null) {
				print(registry + ": null");
				return;
			}
			// saveTo fills a fresh ContentValues, so only this result's values are printed.
			ContentValues values = result.saveTo(new ContentValues());
			String text = values.toString();
			// Long value lists are cut to their first 300 characters, with "..." added.
			print(registry + ": " + result.getEvent() + ", " + values.size() + " values: "
					+ (text.length() > 300 ? text.substring(0, 300) + "..." : text));
		}

		@Override
		public void onMeasurementResults(List<Saveable> results) {
			// Each result of a batch gets its own line.
			for (Saveable result : results) {
				onMeasurement(result);
			}
		}
	}
}
