/*
 * On each update, rebuilds the list from OfferFeed's offers and registers each offer with
 * RecommendedLibrary. Each row gets a broadcast back to this provider, carrying the package in its
 * data URI and the provider and category as extras. onReceive opens the app or its store page. A
 * private preferences file, keyed by package name, remembers which packages were sent to the
 * store, so that an install following a tap can be reported once.
 */
package com.talbevio.widgets.recommended;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.talbevio.analytics.TrackingHelper;
import com.talbevio.launcher.R;
import com.talbevio.launcher.recommended.RecommendedLibrary;
import com.talbevio.widgets.gameWidget.GameWidget;

import stubs.ads.OfferFeed;

/**
 * Lists the recommended apps of the ad feeds, telling RecommendedLibrary each offer's package and
 * category. A tap on an offer opens its store page (recommendedClick); once that package is
 * installed, the next tap reports recommendedInstall and recommendedRun and opens it. Source 1: widget.
 */
public class RecommendedWidget extends AppWidgetProvider {

	public static final String ACTION_CLICK = "com.talbevio.widgets.recommended.CLICK";
	/**
	 * This value is passed as the source argument of every tracking call made here.
	 */
	private static final int SOURCE_WIDGET = 1;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_recommended);
		views.removeAllViews(R.id.widget_recommended_list); // a host reapplies the views to the shown ones
		for (OfferFeed.Offer offer : OfferFeed.getOffers()) {
			RecommendedLibrary.getInstance().setRecommended(context, offer.packageName, offer.category);
			RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_recommended_item);
			item.setTextViewText(R.id.widget_recommended_item_title, offer.title);
			// The package goes into the data URI as package:<name>. PendingIntents are matched on
			// action, data and class but not extras, so with request code 0 this URI is what keeps
			// the rows' intents apart.
			Intent click = new Intent(ACTION_CLICK, Uri.fromParts("package", offer.packageName, null)).setClass(context, getClass())
					.putExtra("provider", offer.provider).putExtra("category", offer.category);
			// With flags 0, a matching PendingIntent from an earlier update is reused as it was,
			// extras included.
			item.setOnClickPendingIntent(R.id.widget_recommended_item, PendingIntent.getBroadcast(context, 0, click, 0));
			views.addView(R.id.widget_recommended_list, item);
		}
		// The same views are applied to every widget id of this provider.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (!ACTION_CLICK.equals(intent.getAction()))
			return;
		// getSchemeSpecificPart turns package:com.example.app back into com.example.app.
		String pkg = intent.getData().getSchemeSpecificPart(), provider = intent.getStringExtra("provider");
		SharedPreferences clicked = context.getSharedPreferences("RecommendedWidget", Context.MODE_PRIVATE);
		// The result is null when the package isn't installed or has no launcher activity.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(pkg);
		// If the package is not installed, the tap is remembered under its package name before the
		// user is sent to the store page.
		if (open == null) {
			clicked.edit().putBoolean(pkg, true).apply();
			TrackingHelper.recommendedClick(context, intent.getStringExtra("category"), pkg, provider, SOURCE_WIDGET);
			open = new Intent(Intent.ACTION_VIEW, Uri.parse(GameWidget.storeUrl(context, pkg)));
		} else if (clicked.getBoolean(pkg, false)) {
			clicked.edit().remove(pkg).apply();
			TrackingHelper.recommendedInstall(context, null, pkg, provider, SOURCE_WIDGET);
			TrackingHelper.recommendedRun(context, pkg, provider, SOURCE_WIDGET);
		}
		// The flag is needed because a receiver's context is not an activity.
		context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
