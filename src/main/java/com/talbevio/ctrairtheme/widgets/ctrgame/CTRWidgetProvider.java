/*
 * Sets the game widget's content on each update: one RemoteViews built by GameWidget.getRemoteView
 * from this layout, app icon and image view is pushed to every id passed in.
 */
package com.talbevio.ctrairtheme.widgets.ctrgame;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.talbevio.ctrairtheme.R;
import com.talbevio.widgets.gameWidget.GameWidget;

public class CTRWidgetProvider extends GameWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = getRemoteView(context, R.layout.widget_ctr_game_widget, R.drawable.app_icon_game, R.id.widget_image);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

}
