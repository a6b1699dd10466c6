package com.garravel.characters;

import android.content.Context;
import android.content.res.TypedArray;

/** Colours and styles resolved from the screen's theme. */
public final class ThemeUtils {

	/** The theme's window background colour. */
	public static int getWindowColor(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		try {
			return values.getColor(0, -1);
		} finally {
			values.recycle();
		}
	}
}
