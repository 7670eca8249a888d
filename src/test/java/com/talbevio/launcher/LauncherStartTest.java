/*
 * Boots a host session, then checks that its first activity is a Launcher and that
 * LauncherApplication's instance is Robolectric's application.
 */
package com.talbevio.launcher;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talbevio.host.HostSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

	@Test
	public void appStartsOnTheLauncher() throws Exception {
		HostSession host = new HostSession();
		assertTrue(host.boot() instanceof Launcher);
		assertSame(RuntimeEnvironment.getApplication(), LauncherApplication.getInstance());
	}
}
