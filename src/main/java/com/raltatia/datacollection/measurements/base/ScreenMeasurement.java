/*
 * Samples whether the screen is on and whether the keyguard is active, labels the sample with the
 * instruction's name and returns it from getResult. Each perform builds a new result; if the power
 * service is unavailable it returns before that, so getResult hands back the previous result, or
 * null before any successful perform.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class ScreenMeasurement extends AbstractFinishListenable implements SingleMeasurement {
	private static final String TAG = ScreenMeasurement.class.getSimpleName();

	private ScreenMeasurementResult result;

	@Override
	public void perform(MeasurementInstruction instruction) {
		PowerManager powerManager = (PowerManager) RaltaTiaNdcSdk.context.getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			return;
		}

		result = new ScreenMeasurementResult();

		// isInteractive() is only available from API 20
		boolean isScreenOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isScreenOn()
				: powerManager.isInteractive();

		// Setting screenOn also updates the shared ScreenMeasurementResult instance.
		result.setLabel(instruction.getName());
		result.setScreenOn(isScreenOn);
		KeyguardManager keyguardManager = (KeyguardManager) RaltaTiaNdcSdk.context.getSystemService(Context.KEYGUARD_SERVICE);
		// Without a keyguard service screenLocked stays null and is saved as null.
		if (keyguardManager != null) {
			result.setScreenLocked(keyguardManager.inKeyguardRestrictedInputMode());
		}
	}

	@Override
	public Saveable getResult() {
		// Completion is signalled before the result is returned.
		notifyFinished();
		return result;
	}

	@Override
	public MeasurementManager.MeasurementClass getMeasurementClass() {
		return MeasurementManager.MeasurementClass.SCREEN_ON_OFF;
	}

	@Override
	public int getInterval() {
		return 0;
	}
}
