package com.garravel.characters;

import android.content.Context;

/** The app's label, which a share falls back on. */
public final class AppColors {

	/** The resource id of the app's label. */
	public static int getDefaultColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of label resource labelRes, or the app's label when there is none. */
	public static String getLabel(Context context, int labelRes) {
		if (labelRes > 0) {
			return context.getString(labelRes);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
