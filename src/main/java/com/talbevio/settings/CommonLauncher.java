package com.talbevio.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * What the launcher needs to know about the device's home apps.
 */
public class CommonLauncher {

	/**
	 * Whether this app is the home app that the HOME intent goes to. When no home app has been
	 * chosen yet (the system would ask), the answer is ifNoneChosen.
	 */
	public static boolean isMyLauncherDefault(Context context, boolean ifNoneChosen) {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY gives the one activity HOME would start. When no default is set, that
		// is the system's chooser rather than a home app.
		ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
		// If nothing resolves, the answer is false, whatever ifNoneChosen says.
		if (info == null || info.activityInfo == null)
			return false;
		// The chooser belongs to the "android" package, so a match here means no home app has been
		// chosen yet.
		if ("android".equals(info.activityInfo.packageName))
			return ifNoneChosen;
		return context.getPackageName().equals(info.activityInfo.packageName);
	}
}
