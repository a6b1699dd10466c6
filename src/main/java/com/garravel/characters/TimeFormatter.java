package com.garravel.characters;

import java.util.Locale;

/** Formats a time in ms as the player shows it: "m:ss". */
public final class TimeFormatter {

	public static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
