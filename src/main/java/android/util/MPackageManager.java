package android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The launcher's own package helper (it lives in a framework package, but it is the project's).
 */
public class MPackageManager {

	/** Whether a package of that name is installed on the device. */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// Flag 0 asks for no extra package details. An unknown name throws
			// NameNotFoundException, which means not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
