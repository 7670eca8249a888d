/*
 * Drives a fade-in, hold, fade-out and hide Sequence through an AnimationManager in 0.1 s ticks,
 * and checks the widget's alpha and visibility at the step boundaries.
 */
package com.talbevio.graphics.animations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbevio.graphics.components.Widget;

import org.junit.Test;

/** The lock screen bar's message: faded in, held, faded out, hidden, one after another. */
public class SequenceTest {
	@Test
	public void stepsRunOneAfterAnotherForTheirDurations() {
		Widget w = new Widget();
		w.setAlpha(0);
		AnimationManager m = new AnimationManager();
		m.addAnimation(new Sequence(new FadeWidget(0.3f, 1, w), new Delay(1.5f), new FadeWidget(0.3f, 0, w),
				new SetVisible(SetVisible.VisibleMode.HIDE, w)));
		// Entry i holds alpha after i+1 ticks. For example, entry 19 is at 2.0 s, 0.2 s into the
		// 0.3 s fade-out, which gives 1 - 2/3 = 1/3.
		float[] alphaAt = new float[22]; // every 0.1 s
		for (int i = 0; i < 22; i++) {
			m.update(0.1f);
			alphaAt[i] = w.getAlpha();
			if (i < 20)
				assertTrue(w.isVisible());
		}
		assertEquals(1 / 3f, alphaAt[0], 1e-4);
		assertEquals(1, alphaAt[2], 1e-4);
		assertEquals(1, alphaAt[17], 1e-4);
		assertEquals(1 / 3f, alphaAt[19], 1e-3);
		assertEquals(0, alphaAt[20], 1e-4);
		assertFalse(w.isVisible());
	}
}
