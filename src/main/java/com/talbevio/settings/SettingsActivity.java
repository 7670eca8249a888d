package com.talbevio.settings;

import android.app.Activity;
import android.os.Bundle;

import com.talbevio.ctrairtheme.theme_settings.SettingsThemeAge;

/** The launcher's settings screen, opened from its options menu: the theme settings. */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start. After recreation, the fragment manager restores the fragment, and
		// a new one would replace it and drop its state.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsThemeAge()).commit();
	}
}
