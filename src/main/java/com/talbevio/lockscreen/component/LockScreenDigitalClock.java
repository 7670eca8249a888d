/*
 * Draws the current time, large, above the full date, both centred in the component's rect. Each
 * update formats both strings and rebuilds the texts only when a string changed or the rect moved.
 */
package com.talbevio.lockscreen.component;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talbevio.graphics.components.Text;
import com.talbevio.graphics.components.Widget;
import com.talbevio.lockscreen.LockScreenCash;
import com.talbevio.lockscreen.LockScreenUtils;

import java.text.DateFormat;
import java.util.Date;

/** The time, large, over the date, in its rectangle; redrawn when either changes. */
public class LockScreenDigitalClock extends LockScreenComponent {
	private static final Color BORDER = new Color(0, 0, 0, 1);
	private Text time, date;

	public LockScreenDigitalClock(Context context) {
		super(context);
	}

	protected String getDateString(Date date) {
		return DateFormat.getDateInstance(DateFormat.FULL, LockScreenUtils.getCurLocale()).format(date);
	}

	@Override
	protected void updateComponent() {
		Date now = new Date();
		String t = android.text.format.DateFormat.getTimeFormat(context).format(now);
		String d = getDateString(now);
		// On the first call needUpdate is true, so the check stops there and never reads the
		// still-null texts.
		if (!needUpdate && t.equals(time.getString()) && d.equals(date.getString()))
			return;
		needUpdate = false;
		// Sizes come from the rect's height. With a height of 200, the time font is 110 px centred
		// 124 px above the lower edge, and the date font is 40 px centred 36 px above it.
		int size = (int) currentRect.height();
		time = text(t, null, (int) (size * 0.55f), currentRect.top + size * 0.62f);
		// The date string is passed as its own extra characters, so locale-specific letters get
		// glyphs. Each new date string is a new cache key and so builds a new font.
		date = text(d, d, (int) (size * 0.2f), currentRect.top + size * 0.18f);
	}

	/** A line of text; the font has the default characters, and those of `characters`. */
	private Text text(String s, String characters, int size, float y) {
		Text text = new Text(LockScreenCash.getBitmapFont(Gdx.files.internal("fonts/Roboto-Regular.ttf"), size, characters, 2, BORDER), s);
		text.setAlignH(Widget.AlignHorizontal.Middle);
		text.setAlignV(Widget.AlignVertical.Center);
		text.setX(currentRect.centerX());
		text.setY(y);
		return text;
	}

	@Override
	public void render(SpriteBatch batch) {
		// Nothing is drawn until the first update has built both texts.
		if (time != null) {
			time.render(batch);
			date.render(batch);
		}
	}

	@Override
	public String toString() {
		return time == null ? "" : time.getString() + " " + date.getString();
	}
}
