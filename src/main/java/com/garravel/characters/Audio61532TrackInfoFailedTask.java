/*
 * Runnable for a failed track-info lookup on an Audio61532: it closes dialog 3 and shows a long
 * error toast.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61532TrackInfoFailedTask implements Runnable {
    final Audio61532 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio61532TrackInfoFailedTask(Audio61532 outer)
    {
        this.outer = outer;
    }
}
