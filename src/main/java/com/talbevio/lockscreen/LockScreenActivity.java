package com.talbevio.lockscreen;

import android.os.Bundle;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/** Shows the theme's pattern lock screen over the keyguard; it closes when the pattern unlocks. */
public class LockScreenActivity extends AndroidApplication {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown over the keyguard and dismissing it, so this lock screen is the one the user sees.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		try {
			initialize(LockScreenAdapterPattern.forTheme(this, new LockScreenAdapterPattern.Listener() {
				@Override
				public void onPatternResult(int result) {
					// Only success and cancel close it. Any other result leaves it up for another
					// try.
					if (result == LockScreenAdapterPattern.RESULT_SUCCESS || result == LockScreenAdapterPattern.RESULT_CANCEL)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
				}
			}), new AndroidApplicationConfiguration());
		} catch (ReflectiveOperationException e) {
			// A theme whose lock_screen_adapter class can't be made stops the Activity.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onBackPressed() {
		// a lock screen is not left with back
	}
}
