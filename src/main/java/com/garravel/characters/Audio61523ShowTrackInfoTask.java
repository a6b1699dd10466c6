/*
 * Removes dialog 3, clears the pending item and task references, and shows dialog 2 with only the
 * item's title and description.
 */
package com.garravel.characters;

final class Audio61523ShowTrackInfoTask implements Runnable {
   final Audio61523 activity;
   final AudioItem item;

   Audio61523ShowTrackInfoTask(Audio61523 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTask = null;
      this.activity.trackTitle = this.item.title;
      // Metadata fields are emptied so nothing from a previous track lingers.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
