package com.garravel.characters;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio61527 audio;

    TrackInfoErrorRunnable(final Audio61527 audio) {

        this.audio = audio;

    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
