package com.talbevio.graphics.animations;

import java.util.ArrayList;

/** The running animations of a component, updated each frame and dropped when complete. */
public class AnimationManager {
	private final ArrayList<BaseAnimation> animations = new ArrayList<>();

	public void addAnimation(BaseAnimation animation) {
		animations.add(animation);
	}

	public void clear() {
		animations.clear();
	}

	public void update(float deltaTime) {
		// An animation's event may add or clear animations while this runs.
		for (BaseAnimation a : new ArrayList<>(animations)) {
			// Skips one removed meanwhile, e.g. by clear() from an earlier Event in this loop.
			if (!animations.contains(a))
				continue;
			a.update(deltaTime);
			// A completed animation gets its final update before it is dropped.
			if (a.isComplete())
				animations.remove(a);
		}
	}
}
