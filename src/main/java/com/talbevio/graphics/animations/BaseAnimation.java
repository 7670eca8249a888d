package com.talbevio.graphics.animations;

import com.talbevio.graphics.components.Widget;

import java.util.Vector;

/**
 * An animation of widgets over mDuration seconds: each update advances mCurDuration and mPercent
 * (0..1), then applies it; complete once the duration is over.
 */
public class BaseAnimation {
	protected Vector<Widget> mWidgets = new Vector<Widget>();
	protected float mPercent, mCurDuration, mDuration;
	protected boolean mFirstUpdate = true, mIsComplete;

	public BaseAnimation(float duration, Widget... widgets) {
		mDuration = duration;
		for (Widget w : widgets)
			addWidget(w);
	}

	public void addWidget(Widget widget) {
		mWidgets.add(widget);
	}

	protected void onFirstUpdate() {
	}

	/** Applies mPercent to the widgets. */
	protected void onUpdate() {
	}

	public void update(float deltaTime) {
		// Runs on the first update, not at construction, so subclasses read widget state as it is
		// when the animation starts.
		if (mFirstUpdate) {
			mFirstUpdate = false;
			onFirstUpdate();
		}
		// Clamped so mPercent never passes 1; e.g. duration 0.5 and updates of 0.3 and 0.3 end at
		// 0.5, percent 1.
		mCurDuration = Math.min(mCurDuration + deltaTime, mDuration);
		// Zero duration jumps to 1 and completes in its first update.
		mPercent = mDuration > 0 ? mCurDuration / mDuration : 1;
		onUpdate();
		if (mCurDuration >= mDuration)
			mIsComplete = true;
	}

	public float getCurValue(float from, float to) {
		return from + (to - from) * mPercent;
	}

	public boolean isComplete() {
		return mIsComplete;
	}
}
