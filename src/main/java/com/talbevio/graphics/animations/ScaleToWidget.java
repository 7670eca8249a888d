/*
 * Moves each widget's uniform scale from its value at the first update to the target; only scaleX
 * is read as the start.
 */
package com.talbevio.graphics.animations;

import com.talbevio.graphics.components.Widget;

/** Takes the widgets' scale from what it is to the given one. */
public class ScaleToWidget extends BaseAnimation {
	private final float scale;
	private float[] from;

	public ScaleToWidget(float duration, float scale, Widget... widgets) {
		super(duration, widgets);
		this.scale = scale;
	}

	@Override
	protected void onFirstUpdate() {
		from = new float[mWidgets.size()];
		for (int i = 0; i < from.length; i++)
			from[i] = mWidgets.get(i).getScaleX();
	}

	@Override
	protected void onUpdate() {
		// setScale sets both axes, so an unevenly scaled widget becomes even from the first frame.
		for (int i = 0; i < from.length; i++)
			mWidgets.get(i).setScale(getCurValue(from[i], scale));
	}
}
