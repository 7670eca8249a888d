package com.talbevio.widgets.gameWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.MPackageManager;
import android.widget.RemoteViews;

import com.talbevio.analytics.TrackingHelper;
import com.talbevio.launcher.R;

/**
 * A widget showing the game's icon. A tap opens the game (string widget_game_package) when it is
 * installed (gameWidgetRun, after gameWidgetInstall when a tap sent the user to the store before),
 * else its store page (gameWidgetClick).
 */
public class GameWidget extends AppWidgetProvider {

	public static final String ACTION_CLICK = "com.talbevio.widgets.gameWidget.CLICK";

	public RemoteViews getRemoteView(Context context, int layout, int icon, int imageId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		views.setImageViewResource(imageId, icon);
		Intent click = new Intent(ACTION_CLICK).setClass(context, getClass());
		// Every widget uses the same request code and intent, so they all share a single
		// PendingIntent.
		views.setOnClickPendingIntent(imageId, PendingIntent.getBroadcast(context, 0, click, 0));
		return views;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling super first keeps the update and delete handling of AppWidgetProvider.
		super.onReceive(context, intent);
		// A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
		// one.
		if (ACTION_CLICK.equals(intent.getAction()))
			context.startActivity(open(context, context.getString(R.string.widget_game_package)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static Intent open(Context context, String pkg) {
		SharedPreferences prefs = context.getSharedPreferences("GameWidget", Context.MODE_PRIVATE);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (launch != null) {
			// "toStore" marks a tap that went to the store. Finding the game installed later
			// reports one install, then the flag is cleared.
			if (prefs.getBoolean("toStore", false)) {
				prefs.edit().remove("toStore").apply();
				TrackingHelper.gameWidgetInstall(context);
			}
			TrackingHelper.gameWidgetRun(context);
			return launch;
		}
		// Repeated store taps keep a single flag, so at most one install is reported for them.
		prefs.edit().putBoolean("toStore", true).apply();
		TrackingHelper.gameWidgetClick(context);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(context, pkg)));
	}

	/** The package's store page: in the store app when there is one, else on the web. */
	public static String storeUrl(Context context, String pkg) {
		// For package a.b in app c.d this gives details?id=a.b&referrer=utm_source%3Dc.d. %3D
		// encodes '=', so the referrer reads utm_source=c.d.
		String query = "details?id=" + pkg + "&referrer=utm_source%3D" + context.getPackageName();
		return (MPackageManager.isPackageInstalled(context, "com.android.vending") ? "market://" : "https://play.google.com/store/apps/") + query;
	}
}
