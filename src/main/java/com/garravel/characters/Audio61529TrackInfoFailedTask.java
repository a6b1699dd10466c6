/*
 * Runnable that removes the Audio61529 activity's dialog 3 and shows a long toast about the failed
 * track-info fetch.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61529TrackInfoFailedTask implements Runnable {
	final Audio61529 audio;

	Audio61529TrackInfoFailedTask(Audio61529 audio61529) {
		audio = audio61529;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
