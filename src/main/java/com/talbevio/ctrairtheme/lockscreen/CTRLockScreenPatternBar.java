/*
 * Shows lock-screen pattern-bar messages: barAnimation sets the text, sizes a background sprite to
 * it and queues fade animations, while updateComponent rebuilds the font and text after layout
 * changes and restores the last message. When a new pattern must be set, a success message fades
 * out and then leads to the install hint, or, after onRepeatPattern, to another repeat prompt;
 * other messages fade in and stay. Otherwise every message fades in, holds, fades out and is
 * hidden.
 */
package com.talbevio.ctrairtheme.lockscreen;

import android.content.Context;
import android.util.Log;

import com.talbevio.ctrairtheme.R;
import com.talbevio.graphics.animations.Delay;
import com.talbevio.graphics.animations.Event;
import com.talbevio.graphics.animations.FadeWidget;
import com.talbevio.graphics.animations.Sequence;
import com.talbevio.graphics.animations.SetVisible;
import com.talbevio.graphics.components.Sprite;
import com.talbevio.graphics.components.Text;
import com.talbevio.graphics.components.Widget;
import com.talbevio.lockscreen.LockScreenCash;
import com.talbevio.lockscreen.component.LockScreenPatternBar;
import com.talbevio.settings.Settings;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.concurrent.Callable;

public class CTRLockScreenPatternBar extends LockScreenPatternBar {
	/**
	 * The last message and its background are kept so updateComponent can redraw them after
	 * rebuilding the text.
	 */
	private Sprite lastBg;
	private String lastString;
	private boolean waitRepeat = false;
	protected static final int OnChoose = 3;
	

	public CTRLockScreenPatternBar(Context context) {
		super(context);
	}

	@Override
	protected void barAnimation(final int status, String str, Sprite background) {
		Log.i("PatternBar", "barAnimation str= " + str + "  fontColor=" + fontColor);
		lastString = str;
		lastBg = background;
		// Both status backgrounds are reset first, so even an early return leaves neither of them
		// visible from a previous message.
		backGroundSuccess.setVisible(false);
		backGroundSuccess.setAlpha(0);
		backGroundFail.setVisible(false);
		backGroundFail.setAlpha(0);
		// Without text or a background nothing is shown, but the message is still remembered for
		// updateComponent.
		if (text == null || background == null) {
			return;
		}
		text.setString(str);
		// The background is 1.3 times the rendered text width and as tall as the bar, so text 200
		// wide gives a background 260 wide.
		background.setScaleToSize(new GlyphLayout(text.getFont(), str).width * 1.3f, currentRect.height());

		// The shift is scaled by bar height: left 0, width 1000, height 100 and textShiftX 0.1
		// give x 510.
		float posx = currentRect.left + currentRect.width() / 2 + textShiftX * currentRect.height();
		float posy = currentRect.top + currentRect.height() / 2 + textShiftY * currentRect.height();
		text.setX(posx);
		text.setY(posy);

		text.setAlpha(0);
		text.setVisible(true);
		background.setAlpha(0);
		background.setVisible(true);

		if (!Settings.isNeedNewPattern(context.getApplicationContext())) {
			animationManager.addAnimation(new Sequence(new FadeWidget(durationShow, 1, new Widget[]{text, background}), new Delay(durationHold),
					new FadeWidget(durationHide, 0, new Widget[]{text, background}), new SetVisible(SetVisible.VisibleMode.HIDE, text), new SetVisible(SetVisible.VisibleMode.HIDE, background)));
		}else if (status == OnSuccess) {

			animationManager.addAnimation(new Sequence(new FadeWidget(durationShow, 1, new Widget[]{text, background}), new Delay(durationHold),
					new FadeWidget(durationHide, 0, new Widget[]{text, background}), new SetVisible(SetVisible.VisibleMode.HIDE, text), new SetVisible(SetVisible.VisibleMode.HIDE, background),
					new Event(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							// After onRepeatPattern, a success leads to another repeat prompt
							// instead of the install hint.
							if (waitRepeat)
								onRepeatPattern();
							else
								showChooseStr();
							return null;
						}
					})));
		} else {
			animationManager.addAnimation(new Sequence(new FadeWidget(durationShow, 1, new Widget[]{text, background})));
		}

	}

	protected void updateComponent() {
		if (needUpdate) {
			needUpdate = false;
			float posx = currentRect.left + currentRect.width() / 2;
			float posy = currentRect.top + currentRect.height() / 2;

			if (backGroundFail != null) {
				backGroundFail.setX(posx);
				backGroundFail.setY(posy);
				backGroundFail.setScaleToSize(currentRect.width(), currentRect.height());
			}
			if (backGroundSuccess != null) {
				backGroundSuccess.setX(posx);
				backGroundSuccess.setY(posy);
				backGroundSuccess.setScaleToSize(currentRect.width(), currentRect.height());
			}
			// Font size follows bar height, so the font and text are rebuilt whenever needUpdate
			// is set.
			int textsize = (int) (currentRect.height() * textSizeScale);
			messageFont = LockScreenCash.getBitmapFont(fontFile, textsize, null, fontBorder, fontBorderColor);
			messageFont.setColor(fontColor);

			text = new Text(messageFont, "2");
			text.setAlignV(Widget.AlignVertical.Center);
			text.setAlignH(Widget.AlignHorizontal.Middle);
			text.setString("");
			text.setColor(fontColor);
			text.setY(currentRect.top + currentRect.height() / 2 + textShiftY * currentRect.height());
			text.setVisible(false);

			if (lastBg != null && lastString != null) {
				float str_posx = currentRect.left + currentRect.width() / 2 + textShiftX * currentRect.height();
				float str_posy = currentRect.top + currentRect.height() / 2 + textShiftY * currentRect.height();

				text.setString(lastString);
				text.setVisible(true);
				text.setX(str_posx);
				text.setY(str_posy);
				lastBg.setScaleToSize(new GlyphLayout(text.getFont(), lastString).width * 1.3f, currentRect.height());
			}
			// When a new pattern is being set and no message has been shown yet, the bar opens
			// with the install hint.
			if (Settings.isNeedNewPattern(context.getApplicationContext())) {
				if (lastBg == null && lastString == null) {
					showChooseStr();
				}
			}
		}

		
	}

	private void showChooseStr() {
		String chooseStr = getContext().getResources().getString(R.string.lock_screen_pattern_install_hint);
		barAnimation(OnChoose, chooseStr, backGroundSuccess);
	}

	/**
	 * Sets waitRepeat so later success messages repeat the prompt rather than show the hint.
	 */
	public void onRepeatPattern() {
		super.onRepeatPattern();
		waitRepeat = true;
		
	}

}
