/*
 * Runnable that drops the Audio61530 activity's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61530TrackInfoFailedTask implements Runnable {
    final Audio61530 audio;

    Audio61530TrackInfoFailedTask(Audio61530 audio61530) {
        this.audio = audio61530;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
