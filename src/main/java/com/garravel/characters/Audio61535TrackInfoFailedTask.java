/*
 * Runnable for a failed lookup: removes dialog 3, then shows a long toast, using audio as the
 * toast's Context.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61535TrackInfoFailedTask implements Runnable {
  final Audio61535 audio;
  
  Audio61535TrackInfoFailedTask(Audio61535 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
