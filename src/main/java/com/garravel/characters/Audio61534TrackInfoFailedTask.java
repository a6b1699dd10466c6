/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast, with owner
 * as its Context.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61534TrackInfoFailedTask implements Runnable {

	final Audio61534 owner;

	Audio61534TrackInfoFailedTask(final Audio61534 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
