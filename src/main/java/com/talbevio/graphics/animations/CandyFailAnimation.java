/*
 * Drops a set of widgets down to a target Y while rotating them, over the half-second duration
 * passed to Delay. The first update records each widget's start position and gives it a constant
 * acceleration proportional to its height above the target. Each later update integrates speed,
 * then position, per frame. The animation is marked complete as soon as any widget reaches the
 * target.
 */
package com.talbevio.graphics.animations;

import com.talbevio.graphics.components.Widget;

import java.util.Vector;

public class CandyFailAnimation extends Delay {
	
	Vector<Pos> mWidgetsStartPoses;
	float mPosX;
	float mPosY;
	private float accelY;

	public CandyFailAnimation(float posx, float posy, Widget ... widgets) {
		super(0.5f);
		mWidgetsStartPoses = new Vector<Pos>();
		
		mPosX = posx;
		mPosY = posy;
		// Overwritten in onFirstUpdate before update uses any acceleration.
		accelY = 10; 
		for (int i = 0; i < widgets.length; i++) {
			addWidget(widgets[i]);
		}
	}

	class Pos {
		float x;
		float y;
		float accelY;
		/**
		 * Starts at zero, so every widget falls from rest.
		 */
		float speed;
		
		Pos(float posx, float posy) {
			x = posx;
			y = posy;
		}
	}
	
	@Override
	protected void onFirstUpdate() {
		for (int i = 0; i < mWidgets.size(); i++) {
			Widget wgt = mWidgets.get(i);
			mWidgetsStartPoses.add(new Pos(wgt.getClearX(), wgt.getClearY()));
			// Each widget's height above the target sets its own acceleration. For a widget 40
			// above mPosY it is 200.
			accelY = (wgt.getClearY()-mPosY) * 5;
			mWidgetsStartPoses.get(i).accelY = accelY;
		}
	}
	
	
	@Override
	public void update(float deltaTime) {
		// Clamped so mPercent stays between 0 and 1 even when a frame overshoots the duration.
		mCurDuration = Math.min(mCurDuration + deltaTime, mDuration);
		mPercent = mCurDuration / mDuration;
		
		if (mFirstUpdate) {
			mFirstUpdate = false;
			onFirstUpdate();
		}
		
		for (int i = 0; i < mWidgets.size(); i++) {
			Widget wgt = mWidgets.get(i);
			wgt.setRotate(getCurValue(0, 90));
			
			Pos pos = mWidgetsStartPoses.get(i);
			float curY = wgt.getClearY();
			// With acceleration 200 and a 0.016 s frame, speed rises by 3.2 and the widget moves
			// down about 3.2 × 0.016 = 0.05 on the first frame.
			float delta = pos.accelY * deltaTime;
			// Each widget keeps its own speed, which grows once a frame.
			pos.speed = pos.speed + delta;
			delta = pos.speed * deltaTime;
			curY = curY - delta;
			// A widget that starts below the target is set to it on the first frame.
			if (curY < mPosY) {
				curY = mPosY;
				mIsComplete = true;
			}
			wgt.setY(curY);
		}
	}
	
	protected float getCurValueY(float min, float max) {
		// Gives min at mPercent 0 and max at 1 for any accelY, curving in between.
		return min + (max - min - accelY / 2) * mPercent + accelY * mPercent * mPercent / 2;
	}
}
