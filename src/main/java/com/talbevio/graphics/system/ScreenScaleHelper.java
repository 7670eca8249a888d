/*
 * Computes the drawing scale factor from the current screen size, the orientation and the user's
 * scale setting. It is used as a lazily created singleton whose context is set once through
 * setContext. isTablet needs that context, while getOrientation returns undefined without it. Each
 * scale getter rereads the setting into the static USING_SCALE flag and returns 1 when scaling is
 * off. Orientation reports landscape only on devices isTablet accepts, so other devices always
 * scale as portrait.
 */
package com.talbevio.graphics.system;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talbevio.launcher.Launcher;
import com.talbevio.launcher.R;
import com.talbevio.settings.Settings;

public class ScreenScaleHelper {
	
	protected int mOrientation;
	
	public static final String TAG = "ScreenScaleHelper";
	
    /**
     * Static and rewritten on every scale call, so it holds the setting as of the latest call.
     */
    protected static boolean USING_SCALE = true;
	
	static ScreenScaleHelper mInstance = null;
	protected Context context;
	
	public static ScreenScaleHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ScreenScaleHelper();
		}
		
		return mInstance;
	}
	
	/**
	 * Only the first context is kept; later calls are ignored.
	 */
	public void setContext(Context c) {
		if (context == null) {
			context = c;
		}
	}
	
	/**
	 * Достаем текущий скейл: в зависимости от ориентации и всякого там
	 */
	public float getCurrentScale() {
		float scale = 1;
		
		updateUsingScale();
		
		if (USING_SCALE) {
			int orientation = getOrientation();
			switch (orientation) {
				case Configuration.ORIENTATION_PORTRAIT: {
					scale = getCurrentXScale();
					break;
				}
				case Configuration.ORIENTATION_LANDSCAPE: {
					float xscale = getCurrentXScale();
					float yScale = getCurrentYScale();
					// Landscape moves a third of the way from the Y scale toward the X scale, e.g.
					// x 1.5 and y 0.9 give 0.9 + 0.6 / 3 = 1.1.
					scale = yScale + (xscale - yScale)/3;
					break;
				} 
				default: 
					scale = getCurrentXScale();
					break;
			}
		}
		Log.i(TAG,"cur scale = " + scale);
		return scale;
	}

	public float getCurrentXScale() {
		float xscale = 1;
		
		updateUsingScale();
		
		if (USING_SCALE) {
		    Log.i(TAG,"getCurrentXScale screenWidht= " + ResolutionFileResolver.getInstance().getScreenWidth() + " getCurrentDPI().defaultScreenWidth="
	    		+ ResolutionFileResolver.getInstance().getCurrentDPI().defaultScreenWidth);
		    float defaulScreenWidth = ResolutionFileResolver.getInstance().getCurrentDPI().defaultScreenWidth;
		    // Example: a 1080-wide screen with a default width of 720 gives 1.5. This is float
		    // division, so a zero default gives infinity rather than an exception.
		    xscale = 1.f * ResolutionFileResolver.getInstance().getScreenWidth() / defaulScreenWidth;
		    Log.i(TAG,"getCurrentXScale screenWidht= " + ResolutionFileResolver.getInstance().getScreenWidth() + " getCurrentDPI().defaultScreenWidth="
			    		+ ResolutionFileResolver.getInstance().getCurrentDPI().defaultScreenWidth);
		}
		Log.i(TAG,"xscale = " + xscale);
		return xscale;
	}
	
	public float getCurrentYScale() {
		float yscale = 1;
		
		updateUsingScale();
		
		if (USING_SCALE) {
			float defailtHeight = ResolutionFileResolver.getInstance().getCurrentDPI().defaultScreenHeight;
			Log.i(TAG, "defailtHeight " + defailtHeight + " screenHeight " + ResolutionFileResolver.getInstance().getScreenWidth());
			// Ratio of the resolver's screen width to the default screen height, e.g. 1280 / 800 =
			// 1.6.
			yscale = 1.f * ResolutionFileResolver.getInstance().getScreenWidth() / defailtHeight;
		}
		Log.i(TAG,"yscale = " +yscale);
		return yscale;
	}

	/**
	 * Called at the start of each scale getter, so a changed setting takes effect on the next
	 * call.
	 */
	public void updateUsingScale() {
		if (Settings.getScale(Launcher.getInstance())) {
			USING_SCALE = true;
		} else
			USING_SCALE = false;
	}

	public boolean landscapeAvail() {
		return isTablet();
	}
	
	/**
	 * 
	 * Определяем - планшет или телефон
	 */
	public boolean isTablet() {
		Log.i(TAG, "isTablet ?");
		// A device with no phone radio counts as a tablet; otherwise the is_tablet resource
		// decides. Each call also stores the result in Settings as 1 or 0.
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			Log.i(TAG, "isTablet=true");
			Settings.setIsTablet(context, 1);
			return true;
		} 
		
		boolean isTabletDefaultValue = context.getResources().getBoolean(R.bool.is_tablet);
		if (isTabletDefaultValue) {
			Log.i(TAG, "isTablet=true");
			Settings.setIsTablet(context, 1);
			return true;
		} else {
			Log.i(TAG, "isTablet=false");
			Settings.setIsTablet(context, 0);
			return false;
		}
	}
	
	public int getOrientation() {
		Log.i(TAG, "getOrientation");

		int curOrient = Configuration.ORIENTATION_UNDEFINED;
		if (context != null) {
			curOrient = context.getResources().getConfiguration().orientation;
			// Landscape on a device that is not a tablet is reported as portrait; other values
			// pass through unchanged. Because landscapeAvail calls isTablet, this path also writes
			// to Settings.
			if (curOrient == Configuration.ORIENTATION_LANDSCAPE) {
				if (landscapeAvail()) {
					return Configuration.ORIENTATION_LANDSCAPE;
				} else {
					return Configuration.ORIENTATION_PORTRAIT;
				}
			}
			
		}

		return curOrient;
	}

}
