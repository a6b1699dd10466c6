package com.garravel.characters;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

	/** The colour that a theme attribute of the context's theme holds. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, -1);
		} finally {
			values.recycle();
		}
	}

	/** The resource (e.g. a style) that a theme attribute refers to; 0 when the theme doesn't set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context under style themeRes. */
	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour of a themed context. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of a themed context, or primaryColor when it has none. */
	public static int getSecondaryColor(Context themed, int primaryColor) {
		int color = resolveColor(themed, android.R.attr.textColorSecondary);
		return color == -1 ? primaryColor : color;
	}
}
