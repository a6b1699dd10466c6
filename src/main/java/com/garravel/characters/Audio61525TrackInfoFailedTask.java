/*
 * Runnable that drops the Audio61525 activity's dialog 3 and shows a long toast reporting that
 * track info could not be fetched.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61525TrackInfoFailedTask implements Runnable {

    Audio61525TrackInfoFailedTask(final Audio61525 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio61525 outer;
}
