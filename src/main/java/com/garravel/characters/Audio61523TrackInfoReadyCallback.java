/*
 * Turns metadata read for one AudioItem into the Audio61523 track-info dialog: dialog 3 goes, the
 * request fields are cleared, the track fields are filled from the item and result, and dialog 2
 * is shown last.
 */
package com.garravel.characters;

final class Audio61523TrackInfoReadyCallback implements TrackInfoCallback {
   final Audio61523 activity;
   final AudioItem item;

   Audio61523TrackInfoReadyCallback(Audio61523 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoItem = null;
      this.activity.trackTitle = this.item.title;
      // A null result still opens the dialog; artist, album and year are blanked so values from an
      // earlier track don't stay.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoTask = null;
      this.activity.showDialog(2);
   }
}
