package com.talbevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Host commands for the radios (wifi scan results, service state) and for the top dialog's views. */
final class PhoneCommands {

	private static final List<String> STATES = Arrays.asList("in", "out", "emergency", "off");

	private PhoneCommands() {
	}

	/** `wifiscan SSID,BSSID,level,MHz ...`: the access points a scan finds, announced as a finished scan. */
	static void wifiScan(Application app, String[] a) {
		List<ScanResult> results = new ArrayList<>();
		for (int i = 1; i < a.length; i++) {
			// Each argument needs four comma-separated fields; fewer throws. An SSID holding a
			// comma would split wrongly.
			String[] f = a[i].split(",");
			ScanResult r = new ScanResult();
			r.SSID = f[0];
			r.BSSID = f[1];
			r.level = Integer.parseInt(f[2]);
			r.frequency = Integer.parseInt(f[3]);
			r.capabilities = "";
			// ScanResult.timestamp is microseconds since boot, so elapsedRealtime's milliseconds
			// times 1000.
			r.timestamp = android.os.SystemClock.elapsedRealtime() * 1000;
			results.add(r);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		// Set before the broadcast, so receivers that call getScanResults on it see this list.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
		System.out.println("wifi scan " + results.size() + " access points");
	}

	/** `servicestate in|out|emergency|off`: the phone's service state, told to the app's phone-state listeners. */
	static void serviceState(Application app, String state) {
		if (!STATES.contains(state)) {
			System.out.println("unknown service state " + state);
			return;
		}
		ServiceState ss = new ServiceState();
		// The position in STATES is the ServiceState constant, so the list order must stay in,
		// out, emergency, off.
		ss.setState(STATES.indexOf(state)); // STATE_IN_SERVICE 0 .. STATE_POWER_OFF 3
		shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(ss);
		System.out.println("service state " + state);
	}

	/**
	 * Waits (at most half a second) while a measurement thread is running, so that the clock does
	 * not jump between two delays that one measurement posts, e.g. the wifi scan's and its composite's.
	 */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		// One 500 ms deadline covers all threads. Only a RUNNABLE measurement thread is waited
		// for; a sleeping or blocked one is not.
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (t.getName().equals("MEASUREMENT_THREAD") && t.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end)
				Thread.sleep(2);
	}

	/** The top window: the last dialog still showing, else the activity's. */
	static View window(Activity top) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Newest first. Dismissed dialogs stay in the list, hence the isShowing check.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i).getWindow().getDecorView();
		return top.getWindow().getDecorView();
	}

	/** `type <view id> <text>`: the user types into a text field. */
	static void type(View v, String name, String text) {
		if (!(v instanceof TextView)) {
			System.out.println("no text view " + name);
			return;
		}
		((TextView) v).setText(text);
		System.out.println("typed " + name + ": " + text);
	}
}
