package com.talbevio.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talbevio.ctrairtheme.R;
import com.talbevio.ctrairtheme.widgets.market.WidgetMarketCTR;
import com.talbevio.graphics.system.ScreenScaleHelper;
import com.talbevio.lockscreen.ScreenOffReceiver;
import com.talbevio.settings.SettingsActivity;
import com.talbevio.wallpaper.WallpaperHelper;
import com.talbevio.wallpaper.WallpaperPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen. The all-apps screen is a list over the home screen of every launchable app;
 * a tap starts that app, and back returns to the home screen.
 */
public class Launcher extends Activity {

	/** Saved by VALUE and read back with values()[n], so VALUE is the ordinal. */
	public enum WallpaperType {
		/**
		 * The ordinal is what gets saved, so reordering or inserting constants changes what saved
		 * values read back as.
		 */
		NONE, LIVE, STATIC, USER;

		public final int VALUE = ordinal();
	}

	public static WallpaperType mWallpaperType = WallpaperType.NONE;
	public static int mStaticWallpaper;

	/**
	 * Set in onCreate. It is cleared in onDestroy only while it is still this Activity.
	 */
	private static Launcher sInstance;

	private ListView mAllApps;

	/** Sets the wallpaper asked for; the Launcher is the Activity the live wallpaper picker needs. */
	private final BroadcastReceiver mSetWallpaperReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WallpaperHelper.setWallpaper(Launcher.this, intent);
		}
	};

	/** Puts up the pattern lock screen when the screen goes off. */
	private final BroadcastReceiver mScreenOffReceiver = new ScreenOffReceiver();

	public static Launcher getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		WallpaperHelper.loadWallpaperType();
		// Both receivers are registered here and unregistered in onDestroy. The two calls must
		// stay paired.
		registerReceiver(mSetWallpaperReceiver, new IntentFilter("LAUNCHER_SET_WALLPAPER"));
		registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		// The scale helper keeps the first context it is given, so it gets the application's.
		ScreenScaleHelper.getInstance().setContext(getApplicationContext());
		setContentView(R.layout.launcher);
		mAllApps = (ListView) findViewById(R.id.all_apps);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WallpaperPopup.getInstance(this).show();
		// setPackage keeps this broadcast to this app's own receivers.
		sendBroadcast(new Intent(WidgetMarketCTR.ACTION_HOME_SCREEN_ON).setPackage(getPackageName()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other items fall through to the default handling.
		if (item.getItemId() != R.id.menu_settings)
			return super.onOptionsItemSelected(item);
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mSetWallpaperReceiver);
		unregisterReceiver(mScreenOffReceiver);
		// A recreated Launcher can run onCreate before the old one's onDestroy. Clearing
		// unconditionally would drop the new instance.
		if (sInstance == this)
			sInstance = null;
		super.onDestroy();
	}

	/**
	 * The list is rebuilt on each tap, so apps installed or removed since the last tap show up.
	 */
	public void onClickAllAppsButton(View v) {
		PackageManager pm = getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
		// Sorted before the labels are built, so label n and apps.get(n) are the same app when an
		// item is clicked.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		List<CharSequence> labels = new ArrayList<>();
		for (ResolveInfo app : apps)
			labels.add(app.loadLabel(pm));
		mAllApps.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		mAllApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityInfo info = apps.get(position).activityInfo;
				// NEW_TASK starts the app in its own task. setClassName targets exactly the
				// activity that was picked.
				startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		mAllApps.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// The home screen stays; back only closes the all-apps screen.
		if (mAllApps.getVisibility() == View.VISIBLE)
			mAllApps.setVisibility(View.GONE);
	}
}
