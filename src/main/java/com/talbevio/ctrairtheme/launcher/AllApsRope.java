package com.talbevio.ctrairtheme.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.talbevio.canvas_components.TextViewWithFont;
import com.talbevio.ctrairtheme.R;
import com.talbevio.launcher.Launcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Rope view that the user pulls down to open the app drawer; after release it springs back with a
 * decaying bounce, and an idle timer replays that bounce every 20 seconds.
 */
public class AllApsRope extends FrameLayout {
	private static String TAG = "AllApsRope";

	private View rope;
	private boolean touchInRope;
	private float startSpeed = 8;
	private float minSpeed = 3;
	private float speed = 3 ;
	private boolean movingUp;
	private boolean movingDown;
	private float startY;
	private float rollbackStep = 0;
	private Timer timer = new Timer();



	public AllApsRope(Context context, AttributeSet attrs) {
		super(context, attrs);
		rope = LayoutInflater.from(context).inflate(R.layout.allaps_rope, null);
		addView(rope);
		TextViewWithFont textViewWithFont = (TextViewWithFont) rope.findViewById(R.id.textViewAllApps);
		textViewWithFont.setStroke(true);
		textViewWithFont.setStrokeSize(2);
		textViewWithFont.setStrokeColor(Color.BLACK);


		// Height is zero until the first layout, so the resting position can only be set up here,
		// and the idle timer (also started on attach) starts again from it; the listener removes
		// itself so a later relayout won't reset the rope.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				rope.setTranslationY(startTranslationY());
				invalidate();
				startIdleTimer();
			}

		});
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// A drag starts only when the press lands inside the rope's bounds; the running
			// animation timer is cancelled so it does not fight the finger.
			if (x > rope.getX() && x < (rope.getX() + rope.getWidth()) && y > rope.getY() && y < (rope.getY() + rope.getHeight())) {
				touchInRope = true;
				movingUp = false;
				movingDown = false;
				startY = y;
				timer.cancel();
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float delta = y - startY;
			// Dragging above the start point is clamped to the resting position; pulling past
			// endTranslationY opens all apps (once per pull) instead of moving further.
			if (delta < 0) {
				delta = 0;
			} else if (delta > endTranslationY() ){
				if (touchInRope && Launcher.getInstance()!=null) {
					touchInRope = false;
					Launcher.getInstance().onClickAllAppsButton(null);
				}
				return true;
			}
			rope.setTranslationY(startTranslationY() + delta);
			invalidate();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			startMovingTimer();
			return true;
		}
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startIdleTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer holds this view and posts to the activity; attaching again restarts it.
		timer.cancel();
		super.onDetachedFromWindow();
	}

	private void startMovingTimer() {
		movingUp = true;
		speed = startSpeed;
		rollbackStep = 0;
		timer.cancel();
		timer = new Timer();
		// Ticks every 12 ms starting at once; each tick only queues work on the UI thread, because
		// views must not be touched from the Timer thread.
		timer.scheduleAtFixedRate(new TimerTaskRope(), 0, 12);
	}

	private void startIdleTimer() {
		timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// A cancelled Timer cannot be rescheduled, so startMovingTimer always replaces it
				// with a new one, on the UI thread where the touches also change the timer and flags.
				timer.cancel();
				Log.d(TAG, "idle timer");
				post(new Runnable() {
					@Override
					public void run() {
						startMovingTimer();
					}
				});

			}
		}, 20000, 20000);
	}

	private float startTranslationY() {
		// With a height of 1000 the rope rests at -600, the drag limit is 900 - 600 = 300, and the
		// rollback floor is -700.
		return -getHeight() * 0.6f;
	}

	private float rollabackMinTranslationY() {
		return -getHeight() * 0.7f;
	}

	private float endTranslationY() {
		return  getHeight() * 0.9f + startTranslationY();
	}

	/**
	 * Weighted mean of the floor and the rest position: pers 0 gives -0.7h, 0.5 gives about
	 * -0.67h, and 1 gives -0.65h.
	 */
	private float rollbackTranslationY(float pers) {
		return (rollabackMinTranslationY() + pers * startTranslationY()) / (1 + pers);
	}


	class TimerTaskRope extends TimerTask {
		public void run() {

			if (movingUp) {

				// Assumes the view was inflated with an Activity context; any other context makes
				// this cast throw.
				Activity myActivity = (Activity) getContext();

				myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rope.setTranslationY( rope.getTranslationY() - speed);
						// Speed drops by 0.3 each tick from 8 and never goes below 3.
						if (speed <= minSpeed)
							speed = minSpeed;
						else
							speed -= 0.3f;
						float minTranyY = rollbackTranslationY(rollbackStep);
						if (rope.getTranslationY() < minTranyY) {
							rope.setTranslationY(minTranyY);
							movingUp = false;
							movingDown = true;
						}
						invalidate();

					}
				});

			} else if (movingDown ) {

				Activity myActivity = (Activity) getContext();

				myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rope.setTranslationY( rope.getTranslationY()+speed);
						if (rope.getTranslationY()> startTranslationY()) {
							rope.setTranslationY(startTranslationY());
							movingUp = true;
							movingDown = false;
							// Each return to rest shortens the next upward swing (rollbackStep 0,
							// then 0.5, then 1); after the third swing the motion stops and the
							// idle timer is armed.
							if (rollbackStep == 0)
								rollbackStep = .5f;
							else if (rollbackStep < .9f)
								rollbackStep = 1;
							else {
								movingUp =false;
								startIdleTimer();
							}

						}
						invalidate();

					}
				});
			}
			
		}
	}
	

}
