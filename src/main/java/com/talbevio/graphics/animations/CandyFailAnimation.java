package com.talbevio.graphics.animations;

import com.talbevio.graphics.components.Widget;

import java.util.Vector;

/**
 * Drops the widgets toward mPosY while turning them to 90 degrees over the 0.5 second delay.
 */
public class CandyFailAnimation extends Delay {
	
	Vector<Pos> mWidgetsStartPoses;
	float mPosX;
	float mPosY;
	float speed;
	private float accelY;

	public CandyFailAnimation(float posx, float posy, Widget ... widgets) {
		super(0.5f);
		mWidgetsStartPoses = new Vector<Pos>();
		
		mPosX = posx;
		mPosY = posy;
		accelY = 10; 
		for (int i = 0; i < widgets.length; i++) {
			Widget daoItem = widgets[i];
			addWidget(daoItem);
		}
	}

	class Pos {
		float x;
		float y;
		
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
			// Only the last widget's height above the target sets the acceleration. For a widget
			// 40 above mPosY it is 200.
			accelY = (wgt.getClearY()-mPosY) * 5;
		}
	}
	
	
	@Override
	public void update(float deltaTime) {
		mCurDuration = Math.min(mCurDuration + deltaTime, mDuration);
		mPercent = mCurDuration / mDuration;
		
		if (mFirstUpdate) {
			mFirstUpdate = false;
			onFirstUpdate();
		}
		
		for (int i = 0; i < mWidgets.size(); i++) {
			Widget wgt = mWidgets.get(i);
			wgt.setRotate(getCurValue(0, 90));
			
			float curY = wgt.getClearY();
			float deltadd = accelY * deltaTime;
			// speed is shared by all widgets and grows once per widget each frame, so with several
			// widgets the later ones fall faster.
			speed = speed + deltadd;
			deltadd = speed * deltaTime;
			curY = curY - deltadd;
			// Clamping at the target ends the animation, even before the delay runs out.
			if (curY < mPosY) {
				curY = mPosY;
				mIsComplete = true;
			}
			wgt.setY(curY);
		}
	}
	
	protected float getCurValueY(float min, float max) {
		return min + (max - min - accelY / 2) * mPercent + accelY * mPercent * mPercent / 2;
	}
}
