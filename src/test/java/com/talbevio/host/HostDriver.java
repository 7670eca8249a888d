package com.talbevio.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric and runs the host commands read from standard input. */
public class HostDriver {
	public static void main(String[] args) {
		// Run as a JUnit test so Robolectric's runner builds the Android sandbox. Exit code 0 only
		// when it passed.
		Result result = new JUnitCore().run(HostSession.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
