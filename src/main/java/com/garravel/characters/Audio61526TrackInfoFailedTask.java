/*
 * Runnable that removes the Audio61526 activity's dialog 3 and shows a long
 * unable-to-get-track-info toast, using the activity as context.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61526TrackInfoFailedTask implements Runnable {
    Audio61526TrackInfoFailedTask(Audio61526 audio) { owner = audio; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio61526 owner;
}
