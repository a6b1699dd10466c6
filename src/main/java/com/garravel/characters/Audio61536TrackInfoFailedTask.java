/*
 * Runnable for a failed lookup: dialog 3 is removed and a long toast shown, with owner as its
 * Context.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61536TrackInfoFailedTask implements Runnable {

	final Audio61536 owner;

	Audio61536TrackInfoFailedTask(final Audio61536 audio61536) {
		owner = audio61536;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
