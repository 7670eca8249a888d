package com.talbevio.graphics.animations;

/** Waits the given seconds. */
public class Delay extends BaseAnimation {
	public Delay(float duration) {
		// No widgets; it only takes time and completes after `duration` seconds.
		super(duration);
	}
}
