package com.talbevio.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Registered by the launcher: when the screen goes off, the lock screen is put up for when it comes on. */
public class ScreenOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			context.startActivity(new Intent(context, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
