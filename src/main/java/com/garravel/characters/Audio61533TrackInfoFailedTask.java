/*
 * When run, closes dialog 3 on the given activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61533TrackInfoFailedTask
  implements Runnable
{
  final Audio61533 activity;

  Audio61533TrackInfoFailedTask(Audio61533 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
