package com.talbevio.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The SDK's sending classes and Config run instrumented (robolectric.properties,
 * instrumentedPackages), so that their System.currentTimeMillis() is the clock the host's `wait`
 * advances. Robolectric makes System.loadLibrary a no-op in instrumented classes and renames their
 * native methods; these shadows load native-lib (the stand-in in stubs/native) for them before
 * their own static initializer runs, and let their native methods through to it.
 */
public class NativeLibShadows {

	/**
	 * callNativeMethodsByDefault lets the renamed native methods reach the loaded library instead
	 * of doing nothing.
	 */
	@Implements(className = "com.raltatia.datacollection.Config", isInAndroidSdk = false, callNativeMethodsByDefault = true)
	public static class ConfigShadow {
		@Implementation
		protected static void __staticInitializer__() throws ClassNotFoundException {
			// Loaded first, so that native calls made by the class's own static initializer find
			// the library.
			System.loadLibrary("native-lib");
			// Runs the class's real static initializer, which this shadow otherwise replaces.
			Shadow.directInitialize(Class.forName("com.raltatia.datacollection.Config"));
		}
	}

	@Implements(className = "com.raltatia.datacollection.sending.SendSingleDb", isInAndroidSdk = false, callNativeMethodsByDefault = true)
	public static class SendSingleDbShadow {
		@Implementation
		protected static void __staticInitializer__() throws ClassNotFoundException {
			System.loadLibrary("native-lib");
			Shadow.directInitialize(Class.forName("com.raltatia.datacollection.sending.SendSingleDb"));
		}
	}
}
