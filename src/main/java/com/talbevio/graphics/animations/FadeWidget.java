/*
 * Moves each widget's alpha linearly from its value at the first update to the target, using
 * BaseAnimation's percent.
 */
package com.talbevio.graphics.animations;

import com.talbevio.graphics.components.Widget;

/** Takes the widgets' alpha from what it is to the given one. */
public class FadeWidget extends BaseAnimation {
	private final float alpha;
	private float[] from;

	public FadeWidget(float duration, float alpha, Widget... widgets) {
		super(duration, widgets);
		this.alpha = alpha;
	}

	@Override
	protected void onFirstUpdate() {
		// Start values are read on the first update, not in the constructor, so changes made by
		// earlier animations count.
		from = new float[mWidgets.size()];
		for (int i = 0; i < from.length; i++)
			from[i] = mWidgets.get(i).getAlpha();
	}

	@Override
	protected void onUpdate() {
		for (int i = 0; i < from.length; i++)
			mWidgets.get(i).setAlpha(getCurValue(from[i], alpha));
	}
}
