/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.garravel.characters;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio61455 outer;

	TrackInfoFailedTask(Audio61455 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
