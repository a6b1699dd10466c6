package com.garravel.characters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The theme a screen runs in. */
public final class ThemeHelper {

	/** The screen's theme from the manifest (its own, else the app's). */
	public static int getThemeId(Context context) {
		if (context instanceof Activity) {
			try {
				return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// Not in the manifest: the app's theme
			}
		}
		return context.getApplicationInfo().theme;
	}
}
