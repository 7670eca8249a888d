package com.talbevio.graphics.animations;

/** Runs its animations side by side; complete when all are. */
public class Stream extends BaseAnimation {
	private final BaseAnimation[] animations;

	public Stream(BaseAnimation... animations) {
		super(0);
		this.animations = animations;
	}

	@Override
	public void update(float deltaTime) {
		boolean complete = true;
		for (BaseAnimation a : animations) {
			// Finished animations are not advanced again.
			if (!a.isComplete())
				a.update(deltaTime);
			complete &= a.isComplete();
		}
		// An empty Stream completes on its first update.
		mIsComplete = complete;
	}
}
