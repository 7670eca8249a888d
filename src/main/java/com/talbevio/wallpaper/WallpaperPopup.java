/*
 * Shows at most two timed dialogs offering to unlock a wallpaper, only while one of the launcher's
 * own wallpapers is active and the sequence is not marked complete. show() is meant to be called
 * repeatedly: the first call only records a start time, a call more than an hour later shows the
 * first dialog and records a second time, and a call more than twelve hours after that shows the
 * second dialog and marks the sequence complete. Each dialog is a WallpaperDialogFragment building
 * a WallpaperDialog, whose yes and back actions reach DialogListener callbacks that log the answer
 * and, on yes, clear a lock flag in preferences.
 */
package com.talbevio.wallpaper;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talbevio.analytics.TrackingHelper;
import com.talbevio.launcher.Launcher;
import com.talbevio.launcher.R;
import com.talbevio.settings.Settings;

public class WallpaperPopup {

	private Context mContext;


	/**
	 * One shared instance; getInstance swaps in each new context, so listeners created afterwards
	 * use the latest one.
	 */
	private static WallpaperPopup mInstance;
	
	boolean isFullyWatched = false;
	/**
	 * 1*60*1000*60 = 3,600,000 ms, one hour after the first recorded time.
	 */
	final long FIRST_TIME = 1 * 60 * 1000 * 60;
	/**
	 * 43,200,000 ms, twelve hours after the second recorded time.
	 */
	final long SECOND_TIME = 1 * 60 * 1000 * 60 * 12;

	public WallpaperPopup(Context context)
	{
		mContext = context;
	}
	
	//Singleton structure
	public static WallpaperPopup getInstance(Context context)	{
		// The first call creates the instance; later calls only replace its context.
		if (mInstance == null)
			mInstance = new WallpaperPopup(context);
		else mInstance.mContext = context;
		return mInstance;
	}

	/**
	 * The flag key is "VungleLock" followed by the title at index id in theme_ages_titles, so id
	 * must lie within that array; writing false clears the lock.
	 */
	private void unlockWallpaper(int id) {
		String[] titles = mContext.getResources().getStringArray(R.array.theme_ages_titles);
		SharedPreferences prefs = mContext.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);
		prefs.edit().putBoolean("VungleLock" + titles[id], false).commit();
	}

	/**
	 * Live themes go through WallpaperSetter; static ones are requested by a
	 * LAUNCHER_SET_WALLPAPER broadcast using the same extra names that
	 * WallpaperHelper.setWallpaper reads.
	 */
	private void setWallpaper(int id, boolean isLive) {
		if (isLive)
			WallpaperSetter.switchTheme(mContext, id);
		else {
			Intent intent = new Intent();
			intent.setAction("LAUNCHER_SET_WALLPAPER");
			intent.putExtra("WallpaperType", "STATIC");
			intent.putExtra("WallpaperID", id);
			intent.putExtra("PackageName", mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}

	private void runVideo(int buttonPressed) {
		isFullyWatched = true;
	}

	public void show() {
		// Nothing is shown once complete, or while the active kind is neither LIVE nor STATIC.
		if (Settings.getWallpaperPopupComplete(mContext) || !WallpaperHelper.isOurWallpaper())
			return;

		// The first call only stamps the start time and clears the complete flag; no dialog yet.
		if (Settings.getFirstPopupTime(mContext) == 0) {
			Settings.setFirstPopupTime(mContext, System.currentTimeMillis());
			Settings.setWallpaperPopupComplete(mContext, false);
		} else if (Settings.getSecondPopupTime(mContext) == 0) {
			long firstPopupTime = Settings.getFirstPopupTime(mContext);
			// E.g. with a start time T, a call at T+30 min does nothing and one at T+61 min shows
			// the dialog.
			if (System.currentTimeMillis() - firstPopupTime > FIRST_TIME) {

				DialogListener yesListener = new DialogListener() {
					@Override
					public void onClick() {
						Settings.setWallpaperPopupComplete(mContext, true);
						TrackingHelper.popupAction(mContext, "Yes 1st");
						unlockWallpaper(0);
						runVideo(2);
					}
				};

				DialogListener noListener = new DialogListener() {
					@Override
					public void onClick() {
						TrackingHelper.popupAction(mContext, "Later");
					}
				};

				TrackingHelper.popupShow(mContext, true);
				// Stamping the second time moves later calls to the else branch, so this dialog
				// appears once whatever the answer.
				Settings.setSecondPopupTime(mContext, System.currentTimeMillis());

				WallpaperDialogFragment fragmentDialog = new WallpaperDialogFragment();
				fragmentDialog.yesListener = yesListener;
				fragmentDialog.noListener = noListener;
				fragmentDialog.bgResId = R.drawable.to_unlock_bg3;
				// Needs a live Launcher instance for its fragment manager.
				fragmentDialog.show(Launcher.getInstance().getFragmentManager(), "1st");
			}
		} else {
			long secondPopupTime = Settings.getSecondPopupTime(mContext);
			if (System.currentTimeMillis() - secondPopupTime > SECOND_TIME) {

				DialogListener yesListener = new DialogListener() {
					@Override
					public void onClick() {
						Settings.setWallpaperPopupComplete(mContext, true);
						TrackingHelper.popupAction(mContext, "Yes 2nd");
						unlockWallpaper(0);
						runVideo(1);
					}
				};

				DialogListener noListener = new DialogListener() {
					@Override
					public void onClick() {
						TrackingHelper.popupAction(mContext, "No");
					}
				};

				TrackingHelper.popupShow(mContext, false);
				// Marked complete when shown, not when answered, so the second dialog never
				// returns even after "No".
				Settings.setWallpaperPopupComplete(mContext, true);

				WallpaperDialogFragment fragmentDialog = new WallpaperDialogFragment();
				fragmentDialog.yesListener = yesListener;
				fragmentDialog.noListener = noListener;
				fragmentDialog.bgResId = R.drawable.to_unlock_bg2;
				fragmentDialog.show(Launcher.getInstance().getFragmentManager(), "2nd");

			}
		}
	}


	/**
	 * Untitled dialog on a transparent window; setCancelable(false) stops default cancellation,
	 * yet the overridden onBackPressed still dismisses it and notifies the back listener.
	 */
	public static class WallpaperDialog extends Dialog {
		DialogListener backBtnListener;
		DialogListener btnYesListener;
		ImageView bg;

		public WallpaperDialog(Context context) {
			super(context, R.style.wallpaper_popup);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.wallpaper_unlock_popup);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			ImageButton backBtn = (ImageButton) findViewById(R.id.btnBack);
			// Both buttons dismiss first, then call their listener if one was set.
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WallpaperDialog.this.dismiss();
					if (backBtnListener != null) {
						backBtnListener.onClick();
					}
				}
			});

			Button btnYes = (Button) findViewById(R.id.buttonYes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WallpaperDialog.this.dismiss();
					if (btnYesListener != null) {
						btnYesListener.onClick();
					}
				}
			});



			bg = (ImageView) findViewById(R.id.popup_background);
			// The background slides back and forth endlessly
			final TranslateAnimation slideOut = new TranslateAnimation(0, dipsToPixels(-20), 0, 0);
			final TranslateAnimation slideBack = new TranslateAnimation(dipsToPixels(-20), 0, 0, 0);

			slideOut.setInterpolator(new AnticipateOvershootInterpolator(.5f));
			slideOut.setDuration(3000);
			slideOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bg.clearAnimation();
					bg.startAnimation(slideBack);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			slideBack.setInterpolator(new AnticipateOvershootInterpolator(.5f));
			slideBack.setDuration(3000);
			slideBack.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bg.clearAnimation();
					bg.startAnimation(slideOut);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			bg.startAnimation(slideOut);

			setCancelable(false);
		}

		private void setLeftMargin(View view, int margin) {
			final float scale = getContext().getResources().getDisplayMetrics().density;
			ViewGroup.MarginLayoutParams layoutParams
					= (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			layoutParams.leftMargin = (int) (margin * scale + 0.5f);
			view.requestLayout();
		}

		private void setRightMargin(View view, int margin) {
			final float scale = getContext().getResources().getDisplayMetrics().density;
			ViewGroup.MarginLayoutParams layoutParams
					= (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			layoutParams.rightMargin = (int) (margin * scale + 0.5f);
			view.requestLayout();
		}

		/**
		 * Adds 0.5 and truncates, e.g. -20 dp at density 1.5 gives -30 + 0.5 = -29.5, which
		 * becomes -29.
		 */
		private int dipsToPixels(int dips) {
			final float scale = getContext().getResources().getDisplayMetrics().density;
			return (int) (dips * scale + 0.5f);
		}

		public void setBackBtnListener(DialogListener backBtnListener) {
			this.backBtnListener = backBtnListener;
		}

		public void setBtnYesListener(DialogListener listener) {
			this.btnYesListener = listener;
		}

		/**
		 * bg is looked up in the constructor, so this works right after construction.
		 */
		public void setBackground(int resID) {
			bg.setImageResource(resID);
		}

		@Override
		public void onBackPressed() {
			dismiss();
			if (backBtnListener != null) {
				backBtnListener.onClick();
			}
		}
	}

	/**
	 * Callers set the listeners and background id before show(); onCreateDialog hands them to a
	 * new WallpaperDialog on the Launcher activity, with noListener serving both the back button
	 * and the back key.
	 */
	public static class WallpaperDialogFragment extends DialogFragment {
		DialogListener yesListener;
		DialogListener noListener;
		int bgResId;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			WallpaperDialog wallpaperDialog = new WallpaperDialog(Launcher.getInstance());
			wallpaperDialog.setBtnYesListener(yesListener);
			wallpaperDialog.setBackBtnListener(noListener);
			wallpaperDialog.setBackground(bgResId);

			return wallpaperDialog;

		}
	}


	/**
	 * No-argument callback invoked after a dialog button closes the dialog.
	 */
	interface DialogListener {
		void onClick();
	}



}
