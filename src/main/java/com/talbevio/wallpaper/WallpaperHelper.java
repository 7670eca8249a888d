/*
 * Tracks which kind of wallpaper the launcher shows (none, live, static or user) and applies
 * static or live wallpapers. The current kind and static index live in Launcher's static fields
 * mWallpaperType and mStaticWallpaper and are mirrored to the "LauncherCustomPrefs" preferences.
 * isWallpaperType reloads them before comparing, and each setWallpaperType* method writes the
 * field, saves it, then broadcasts ACTION_WALLPAPER_CHANGED. setWallpaper runs on a background
 * thread: a static choice records the kind and hands a bitmap to WallpaperManager, while a live
 * choice first saves the static state so loadPrevWallpaperType can restore it. Several methods
 * hold sWpLock around these reads and writes.
 */
package com.talbevio.wallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talbevio.analytics.TrackingHelper;
import com.talbevio.graphics.system.ResolutionFileResolver;
import com.talbevio.launcher.Launcher;
import com.talbevio.launcher.LauncherApplication;
import com.talbevio.launcher.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WallpaperHelper {

	/**
	 * Monitor for Launcher's wallpaper fields and the Prev* preference keys; Java monitors are
	 * reentrant, so loadPrevWallpaperType can call setWallpaperTypeStatic while already holding
	 * it.
	 */
	static final Object sWpLock = new Object();
	
	public static boolean repairing = false;
	
	/**
	 * Returns the position of resource in getWallpaperList, counting from 0, or -1 if it is absent.
	 */
	public static int getWallpaperIdByResource(Context context, int resource)	{
		// Starts at -1 so the first increment gives the first element index 0.
		int id = -1;
		for (int wp : getWallpaperList(context))	{
			id++;
			if (wp == resource)
				return id;
		}
		return -1;
	}
	
	/**
	 * Resolves each name in the wallpapers string array to a drawable id in this package, keeping
	 * array order so list indexes match the WallpaperID extra; a name with no matching drawable
	 * adds 0.
	 */
	public static List<Integer> getWallpaperList(Context context)	{
		List<Integer> wallpaperList = new ArrayList<Integer>();
		String[] wallpapersArray = context.getResources().getStringArray(R.array.wallpapers);
		for (String wp : wallpapersArray)	{
			wallpaperList.add(context.getResources().getIdentifier(wp, "drawable", context.getPackageName()));
		}
		return wallpaperList;
	}
	
	/**
	 * The "WallpaperType" extra picks the branch ("STATIC" or "LIVE"); any other value does
	 * nothing. For LIVE the context is cast to Activity to start the chooser, and a failure there
	 * is only logged.
	 */
	public static void setWallpaper(final Context context, final Intent intent) {
		Log.i("WallpaperHelper", "packageName="+context.getPackageName());
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String wpType = intent.getStringExtra("WallpaperType");
				// Leaving a live wallpaper is reported to tracking, and the saved previous state
				// is dropped because a static choice replaces it.
				if (wpType.equals("STATIC"))	{
					if (isWallpaperType(Launcher.WallpaperType.LIVE))	{
						TrackingHelper.setLiveWallpaper(context, false);
					}
					deletePrevWallpaperType();
					setWallpaperTypeStatic();

					// WallpaperID is an index into getWallpaperList; an index at or past the list
					// size falls back to entry 0, e.g. WallpaperID 7 with 5 entries applies the
					// first wallpaper.
					int wallpaperID = intent.getIntExtra("WallpaperID", 0);
					List<Integer> wpList = getWallpaperList(context);
					int resourceID;
					if (wpList.size() > wallpaperID)
						resourceID = wpList.get(wallpaperID);
					else
						resourceID = wpList.get(0);

					// Stores the requested index as given, even when the fallback entry was
					// applied.
					Launcher.mStaticWallpaper = wallpaperID;
					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(context);
					try {
						// Decodes at the resolver's current minimum DPI rather than the device
						// density, then converts to a bitmap; an IOException from setBitmap is
						// only printed.
						Drawable wp = context.getResources().getDrawableForDensity(resourceID, ResolutionFileResolver.getInstance().getCurrentDPI().minDpi);
						myWallpaperManager.setBitmap(drawableToBitmap(wp));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Saves again because setWallpaperTypeStatic above saved before
					// mStaticWallpaper was updated.
					saveWallpaperType();
					
					// With "ContinueSetup", the setup flow is told to proceed only after the
					// bitmap has been handed over.
					if (intent.getBooleanExtra("ContinueSetup", false)) {
						context.sendBroadcast(new Intent("continue_setup"));
					}
				} else if (wpType.equals("LIVE"))	{
						// Remembers the static state before switching so loadPrevWallpaperType can
						// restore it later.
						if (isWallpaperType(Launcher.WallpaperType.STATIC))	{
							savePrevWallpaperType();
						}
						setWallpaperTypeLive();


					WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
					WallpaperInfo info = wallpaperManager.getWallpaperInfo();
					String packageName = context.getPackageName();
					String className = WallpaperServiceLibGdx.class.getCanonicalName();
					Log.i("WallpaperHelper", "packageName="+packageName+"  className="+className);
					ComponentName compName = new ComponentName(packageName, className);

					// The chooser opens only when no live wallpaper is active or another package's
					// is; when this package's live wallpaper already runs, nothing more happens.
					// It is preselected with WallpaperServiceLibGdx.
					if (info==null || !info.getPackageName().equals(packageName)) {
						Intent liveIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
						liveIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,compName);
						liveIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Code 22 marks a setup-flow request and 20 a normal one, so the
                        // activity's result handler can tell them apart.
                        int requestCode = 20;
                        if (intent.getBooleanExtra("ContinueSetup", false)) {
                            requestCode = 22;
                        }
						try {
							((Activity) context).startActivityForResult(liveIntent, requestCode);
						}
						catch (Exception e) {
							Log.i("WallpaperHelper", "Exception set live = "+e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * When the drawable already holds a bitmap, that same bitmap is returned, so the caller shares
	 * it with the drawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
			return ((BitmapDrawable)drawable).getBitmap();
		}

		// Handle a solid color by drawing a 1x1 pixel rectangle.
		// Otherwise create a bitmap the same size as the drawable.

		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the canvas, or draw() renders at whatever bounds the drawable had
		// before.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}


	/**
	 * Reads the cached field without reloading preferences, unlike isWallpaperType; NONE and USER
	 * count as not ours.
	 */
	public static boolean isOurWallpaper() {
		return Launcher.mWallpaperType.equals(Launcher.WallpaperType.LIVE) || Launcher.mWallpaperType.equals(Launcher.WallpaperType.STATIC);
	}

	public static String getLiveStateString(Context context) {
		return context.getResources().getString(R.string.wallpaper_settings_live);
	}

	public static String getStaticStateString(Context context) {
		return context.getResources().getString(R.string.wallpaper_settings_static);
	}

	/**
	 * Every kind other than LIVE, including NONE and USER, gets the static label.
	 */
	public static String getWallpaperState(Context context) {
		return isWallpaperType(Launcher.WallpaperType.LIVE) ? getLiveStateString(context) : getStaticStateString(context);
	}

	@Deprecated
	public static void checkWallpaperState(Context context) {
		Log.i("WallpaperHelper", "checkWallpaperState");
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
		WallpaperInfo info = wallpaperManager.getWallpaperInfo();
		if (info != null) {
			String packageName = context.getPackageName();
			boolean setLiveWp = info.getPackageName().equals(packageName);
			if (setLiveWp && !isWallpaperType(Launcher.WallpaperType.LIVE))	{
				setWallpaperTypeLive();
			}
		}
	}

	/**
	 * Writes the type by its VALUE plus the static index with a synchronous commit; with neither a
	 * Launcher nor an application instance it does nothing.
	 */
	public static void saveWallpaperType() {
		Context context = Launcher.getInstance();
		if (context == null) {
			context = LauncherApplication.getInstance();
		}
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("WallpaperType", Launcher.mWallpaperType.VALUE);
			editor.putInt("StaticWallpaper", Launcher.mStaticWallpaper);
			editor.commit();
			Log.i("WallpaperHelper", "saveWallpaperType "+Launcher.mWallpaperType);
		}
	}

	public static void savePrevWallpaperType() {
		synchronized (sWpLock) {
			Context context = Launcher.getInstance();
			if (context == null) {
				context = LauncherApplication.getInstance();
			}
			if (context != null) {
				SharedPreferences pref = context.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("PrevWallpaperType", Launcher.mWallpaperType.VALUE);
				editor.putInt("PrevStaticWallpaper", Launcher.mStaticWallpaper);
				// True marks a saved state waiting to be restored.
				editor.putBoolean("PrevWallpaperActive", true);
				editor.commit();
				Log.i("WallpaperHelper", "savePrevWallpaperType "+Launcher.mWallpaperType);
			}
		}
	}

	/**
	 * The stored int is used as an ordinal into values() while saving writes VALUE, so the two
	 * must agree for each constant; a missing key gives ordinal 0. It then clears the active flag
	 * and calls setWallpaperTypeStatic, which sets the kind to STATIC and saves it with the
	 * restored index.
	 */
	public static void loadPrevWallpaperType() {
		synchronized (sWpLock) {
			Context context = Launcher.getInstance();
			if (context == null) {
				context = LauncherApplication.getInstance();
			}
			if (context != null) {
				SharedPreferences pref = context.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);

				Launcher.mWallpaperType = Launcher.WallpaperType.values()[pref.getInt("PrevWallpaperType", 0)];
				Launcher.mStaticWallpaper = pref.getInt("PrevStaticWallpaper", 0);
				pref.edit().putBoolean("PrevWallpaperActive", false).commit();
				Log.i("WallpaperHelper", "loadPrevWallpaperType "+Launcher.mWallpaperType);
				setWallpaperTypeStatic();
			}
		}
	}

	public static void deletePrevWallpaperType() {
		synchronized (sWpLock) {
			Context context = Launcher.getInstance();
			if (context == null) {
				context = LauncherApplication.getInstance();
			}
			if (context != null) {
				SharedPreferences pref = context.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.remove("PrevWallpaperType");
				editor.remove("PrevStaticWallpaper");
				editor.remove("PrevWallpaperActive");
				editor.commit();
				Log.i("WallpaperHelper", "deletePrevWallpaperType ");
			}
		}
	}

	public static void loadWallpaperType() {
		Context context = Launcher.getInstance();
		if (context == null) {
			context = LauncherApplication.getInstance();
		}
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);

			// Same ordinal lookup as above; with no saved key the type is values()[0] and the
			// index 0.
			Launcher.mWallpaperType = Launcher.WallpaperType.values()[pref.getInt("WallpaperType", 0)];
			Launcher.mStaticWallpaper = pref.getInt("StaticWallpaper", 0);
			Log.i("WallpaperHelper", "loadWallpaperType "+Launcher.mWallpaperType);
		}
	}

	/**
	 * Reloads from preferences on each call, so values written by another process are seen, and
	 * any unsaved in-memory change is replaced.
	 */
	public static boolean isWallpaperType(Launcher.WallpaperType wpType) {
		synchronized (sWpLock) {
			loadWallpaperType();
			Log.i("WallpaperHelper", "isWallpaperType "+wpType+"=="+Launcher.mWallpaperType);
			return Launcher.mWallpaperType.equals(wpType);
		}
	}

	/**
	 * Each setter keeps the order field, save, broadcast, so receivers that read the preferences
	 * already see the new kind.
	 */
	public static void setWallpaperTypeNone() {
		synchronized (sWpLock) {
			Log.i("WallpaperHelper", "setWallpaperType None");
			Launcher.mWallpaperType = Launcher.WallpaperType.NONE;
			saveWallpaperType();
			if (getContext() != null) {
				getContext().sendBroadcast(new Intent("ACTION_WALLPAPER_CHANGED"));
			}
		}
	}

	public static void setWallpaperTypeLive() {
		synchronized (sWpLock) {
			Log.i("WallpaperHelper", "setWallpaperType Live");
			Launcher.mWallpaperType = Launcher.WallpaperType.LIVE;
			saveWallpaperType();
			if (getContext() != null) {
				getContext().sendBroadcast(new Intent("ACTION_WALLPAPER_CHANGED"));
			}
		}
	}

	public static void setWallpaperTypeStatic() {
		synchronized (sWpLock) {
			Log.i("WallpaperHelper", "setWallpaperType Static");
			Launcher.mWallpaperType = Launcher.WallpaperType.STATIC;
			saveWallpaperType();
			if (getContext() != null) {
				getContext().sendBroadcast(new Intent("ACTION_WALLPAPER_CHANGED"));
			}
		}
	}

	public static void setWallpaperTypeUser() {
		synchronized (sWpLock) {
			Log.i("WallpaperHelper", "setWallpaperType User");
			Launcher.mWallpaperType = Launcher.WallpaperType.USER;
			saveWallpaperType();
			if (getContext() != null) {
				getContext().sendBroadcast(new Intent("ACTION_WALLPAPER_CHANGED"));
			}
		}
	}

	/**
	 * Prefers the Launcher activity and falls back to the application; returns null when neither
	 * exists.
	 */
	public static Context getContext() {
		Context context = Launcher.getInstance();
		if (context == null) {
			context = LauncherApplication.getInstance();
		}
		return context;
	}
}
