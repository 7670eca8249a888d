package com.talbevio.graphics.animations;

import java.util.ArrayList;
import java.util.Collections;

/** Runs its animations one after another; an animation that ends lets the next start in the same frame. */
public class Sequence extends BaseAnimation {
	private final ArrayList<BaseAnimation> animations = new ArrayList<>();
	private int current;

	public Sequence(BaseAnimation... animations) {
		// Its own duration is unused; completion is decided in update().
		super(0);
		Collections.addAll(this.animations, animations);
	}

	public void addAnimation(BaseAnimation animation) {
		animations.add(animation);
	}

	@Override
	public void update(float deltaTime) {
		while (current < animations.size()) {
			BaseAnimation a = animations.get(current);
			a.update(deltaTime);
			if (!a.isComplete())
				return;
			// A chained animation starts with no time, so the frame's time is not spent twice.
			deltaTime = 0;
			current++;
		}
		// An empty sequence completes on its first update.
		mIsComplete = true;
	}
}
