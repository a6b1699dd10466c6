/*
 * Reads screen facts from a context's current resources: its size class and its width in pixels.
 */
package com.garravel.characters;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

	public static boolean isLargeScreen(Context context) {
		// screenLayout packs several fields; the mask keeps only the size class, so both large and
		// xlarge screens pass the check.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
