/*
 * Drives a home-screen widget that, when the screen or home screen comes on or an update arrives,
 * builds one RemoteViews and pushes it to every instance of the widget. Tapping the main layout
 * opens the "com.talbevio.market" app if it is installed, or its store page if not. The context
 * from the latest callback is stored in mContext, which reDrawWidget reads. Both entry points
 * therefore set mContext before calling initAppWidget.
 */
package com.talbevio.ctrairtheme.widgets.market;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.MPackageManager;
import android.widget.RemoteViews;

import com.talbevio.Utils;
import com.talbevio.ctrairtheme.R;
import com.talbevio.widgets.gameWidget.GameWidget;

public class WidgetMarketCTR extends AppWidgetProvider {

	private Context mContext;
	
	public static final String TAG = "widget_market";
    public static final String ACTION_HOME_SCREEN_ON = "com.talbevio.launcher.action.HOME_SCREEN_ON";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class turns the standard widget broadcasts into onUpdate and onDeleted calls,
		// so an update also reaches initAppWidget through onUpdate.
		super.onReceive(context, intent);
		// Must be stored before initAppWidget runs, since reDrawWidget only draws when mContext is
		// non-null.
		mContext = context;
		
	    String action = intent.getAction();
    	if (action.equals(ACTION_HOME_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_ON))
    	{
    	    initAppWidget(context);
    	}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
		mContext = context;
		initAppWidget(context);
	}
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		if (appWidgetIds != null && appWidgetIds.length==0) {
		}
	}

	public static String getClassName(Context context)
	{
		// The component class name comes from a string resource, so which widget instances get
		// updated depends on that resource's value.
		return Utils.getResString("widget_talbevio_market", context);
	}

	private void reDrawWidget(RemoteViews views) {
		try {
			if(mContext != null){
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
				if(appWidgetManager != null){
					Log.i(TAG, "reDrawWidget ");
					String className = getClassName(mContext);
					// Looks up every placed instance of the named component in this package. All
					// of them then receive the same views.
					int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(mContext.getPackageName(), className));
					Log.i(TAG, "reDrawWidget ids=" + ids.length + "  className=" + className);
					appWidgetManager.updateAppWidget(ids, views);
				}
			}
		} catch (Exception e) {
			// Any failure in the lookup or update is printed and dropped, and the widget keeps
			// whatever it last showed.
			e.printStackTrace();
		}
	}
	
	private void initAppWidget(Context context){
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_talbevio_market);
		views.setOnClickPendingIntent(R.id.ccs_wdgt_talbevio_market_main_layout, buildButtonPendingIntent(context));
		reDrawWidget(views);
	}
    
    private static PendingIntent buildButtonPendingIntent(Context context) {
        Intent openApp;
        String pkgName = "com.talbevio.market";
        // The installed check picks the target: the market app's launch intent, or a view intent
        // for the store URL.
        boolean isInstalled = MPackageManager.isPackageInstalled(context, pkgName);
        if (isInstalled){
    		openApp = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        } else {

            // the store app's page when there is a store app, else the web store's
            openApp = new Intent(Intent.ACTION_VIEW, Uri.parse(GameWidget.storeUrl(context, pkgName)));
            // The activity is started from outside any activity, which requires a new task.
            openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Uses request code 0 and no flags, so the system reuses a matching PendingIntent created
        // earlier.
        return PendingIntent.getActivity(context, 0, openApp, 0);
    }
}
