package com.garravel.characters;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtils {

	/** The app's version name, as the manifest gives it. */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
