package com.talbevio.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talbevio.ctrairtheme.R;
import com.talbevio.graphics.system.ScreenScaleHelper;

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
		NONE, LIVE, STATIC, USER;

		public final int VALUE = ordinal();
	}

	public static WallpaperType mWallpaperType = WallpaperType.NONE;
	public static int mStaticWallpaper;

	private static Launcher sInstance;

	private ListView mAllApps;

	public static Launcher getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		// The scale helper keeps the first context it is given, so it gets the application's.
		ScreenScaleHelper.getInstance().setContext(getApplicationContext());
		setContentView(R.layout.launcher);
		mAllApps = (ListView) findViewById(R.id.all_apps);
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this)
			sInstance = null;
		super.onDestroy();
	}

	public void onClickAllAppsButton(View v) {
		PackageManager pm = getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		List<CharSequence> labels = new ArrayList<>();
		for (ResolveInfo app : apps)
			labels.add(app.loadLabel(pm));
		mAllApps.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		mAllApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityInfo info = apps.get(position).activityInfo;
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
