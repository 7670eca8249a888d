/*
 * A zero-duration animation that shows or hides its one widget on the first update and completes
 * in that same update.
 */
package com.talbevio.graphics.animations;

import com.talbevio.graphics.components.Widget;

/** Hides or shows the widget at once. */
public class SetVisible extends BaseAnimation {
	public enum VisibleMode {HIDE, SHOW}

	private final VisibleMode mode;

	public SetVisible(VisibleMode mode, Widget widget) {
		super(0, widget);
		this.mode = mode;
	}

	@Override
	protected void onFirstUpdate() {
		mWidgets.get(0).setVisible(mode == VisibleMode.SHOW);
	}
}
