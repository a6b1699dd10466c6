/*
 * Runnable that removes the Audio61528 activity's dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61528TrackInfoFailedTask implements Runnable {
    final Audio61528 owner;

    Audio61528TrackInfoFailedTask(Audio61528 audio61528) {
        this.owner = audio61528;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
