/*
 * Adds an animated character and a plate sprite beneath it to the pattern lock screen. init builds
 * both, starts the idle animation, preloads two more animations and hands the character to the
 * pattern module that initLayout located. Each frame, update advances the character's animation
 * and onPreDraw renders the plate and then the character in one batch pass. updateAmNyamPos places
 * both for the current orientation, both at init and on every orientation change.
 */
package com.talbevio.ctrairtheme.lockscreen;

import android.util.Log;

import com.talbevio.ctrairtheme.AmNiam;
import com.talbevio.ctrairtheme.AmNiamComparator;
import com.talbevio.graphics.components.Sprite;
import com.talbevio.graphics.components.Widget;
import com.talbevio.lockscreen.LockScreenAdapterPattern;
import com.talbevio.lockscreen.LockScreenCash;
import com.talbevio.lockscreen.LockScreenUtils;
import com.talbevio.lockscreen.component.LockScreenComponent;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class CTRLockScreenPattern extends LockScreenAdapterPattern {
	Sprite amNyamBg;
	AmNiam amNyam;

	@Override
	public void onDraw() {
		super.onDraw();
	}

	@Override
	protected void onPreDraw(SpriteBatch batch) {
		super.onPreDraw(batch);

		// The plate is drawn first so the character appears on top of it.
		batch.begin();
		amNyamBg.render(batch);
		amNyam.render(batch);
		batch.end();
	}

	@Override
	protected void update(float dt) {
		super.update(dt);
		amNyam.update(dt);
	}

	@Override
	protected void init() {
		super.init();
		LockScreenUtils.setUseDebugRender(false);
		amNyamBg = new Sprite(LockScreenCash.getTexture("lockscreen/lockscreen_frog_place.png"), Gdx.graphics.getWidth() * 0.5f, 0);
		amNyamBg.setAlignH(Widget.AlignHorizontal.Middle);
		amNyamBg.setAlignV(Widget.AlignVertical.Bottom);

		AmNiamComparator amNiamComparator = new AmNiamComparator();
		amNyam = new AmNiam("amnyam/idle.atlas", Gdx.graphics.getWidth() * 0.5f, 0, amNiamComparator);
		amNyam.setAlignH(Widget.AlignHorizontal.Middle);
		amNyam.setAlignV(Widget.AlignVertical.Bottom);
		amNyam.setRate(0.03f);
		amNyam.startAnimation("amnyam/idle.atlas", null, null, -1);
		amNyam.prepareAnimation("amnyam/niam2.atlas", amNiamComparator);
		amNyam.prepareAnimation("amnyam/niam.atlas", amNiamComparator);

		// patternModule must already have been found by initLayout, and it stays null if no
		// CTRLockScreenPatternModule component exists.
		patternModule.setAmNiam(amNyam);
		updateAmNyamPos();
	}

	CTRLockScreenPatternModule patternModule;

	@Override
	protected void initLayout() {
		super.initLayout();
		// If several components match, the last one wins.
		for (LockScreenComponent component : components) {
			if (component instanceof CTRLockScreenPatternModule) {
				Log.d("CTRLockScreenPattern", "amNyam set");
				patternModule = (CTRLockScreenPatternModule) component;
			}
		}
	}

	@Override
	protected void onOrientationChanged(boolean isLandscape) {
		super.onOrientationChanged(isLandscape);
		updateAmNyamPos();
	}

	/**
	 * Each sprite is skipped while still null, so this can run before init creates them. In
	 * portrait on a 1080-wide screen the character is scaled to 270 wide, centred at x 540 and
	 * raised 54. In landscape it sits at 70% of the width, with its height a tenth of the width.
	 */
	protected void updateAmNyamPos() {
		int w = Gdx.graphics.getWidth();
		if (Gdx.graphics.getWidth() < Gdx.graphics.getHeight()) {

			float pers = 0.25f;
			float peb = 0.5f;
 
			if (amNyamBg != null) {
				amNyamBg.setScaleToWidth(w * 0.55f);
				amNyamBg.setX(Gdx.graphics.getWidth() * peb);
			}

			if (amNyam != null) {
				amNyam.setScaleToWidth(w * pers);
				amNyam.setX(Gdx.graphics.getWidth() * peb);
				amNyam.setY(w * 0.05f);
			}
		} else {
			float pers = 0.1f;
			float peb = 0.7f;

			if (amNyamBg != null) {
				amNyamBg.setScaleToHeight(w * 0.05f);
				amNyamBg.setX(Gdx.graphics.getWidth() * peb);

			}
			if (amNyam != null) {
				amNyam.setScaleToHeight(w * pers);
				amNyam.setX(Gdx.graphics.getWidth() * peb);
				amNyam.setY(Gdx.graphics.getHeight() * 0.04f);
			}
		}

	}
}
