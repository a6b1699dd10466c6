/*
 * Runnable that removes the Audio61524 activity's dialog 3 and shows a long toast saying track
 * info is unavailable.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61524TrackInfoFailedTask implements Runnable
{
    final Audio61524 audio;

    Audio61524TrackInfoFailedTask(Audio61524 a)
    {
        super();
        audio = a;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
