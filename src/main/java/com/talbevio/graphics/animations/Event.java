/*
 * A zero-duration animation that runs a callable at its place in a Sequence or Stream.
 */
package com.talbevio.graphics.animations;

import java.util.concurrent.Callable;

/** Calls the callable once, on its first update. */
public class Event extends BaseAnimation {
	private final Callable<Void> callable;

	public Event(Callable<Void> callable) {
		super(0);
		this.callable = callable;
	}

	@Override
	protected void onFirstUpdate() {
		try {
			callable.call();
		} catch (Exception e) {
			// onFirstUpdate declares no checked exceptions, so the callable's are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
