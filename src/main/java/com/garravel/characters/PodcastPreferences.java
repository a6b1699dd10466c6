package com.garravel.characters;

import android.content.Context;
import android.preference.PreferenceManager;

/** The audio settings kept in the app's default preferences. */
public final class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
