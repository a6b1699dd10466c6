/*
 * Removes dialog 3 from Audio61523 and shows a long toast with the unable-to-get-track-info
 * message; no other activity state changes.
 */
package com.garravel.characters;

import android.widget.Toast;

final class Audio61523TrackInfoFailedTask implements Runnable {
   final Audio61523 activity;

   Audio61523TrackInfoFailedTask(Audio61523 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
