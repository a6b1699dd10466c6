/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the pending item
 * and task references are left unchanged.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61521TrackInfoFailedTask
  implements Runnable
{
  final Audio61521 audio;

  Audio61521TrackInfoFailedTask(Audio61521 pAudio)
  {
    audio = pAudio;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
