package com.garravel.characters;

final class Audio61523Closure17 implements InfoCallback {
   final Audio61523 activity;
   final AudioItem item;

   Audio61523Closure17(Audio61523 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio61523.access$5300(this.activity);
      this.activity.trackTitle = this.item.title;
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
      Audio61523.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audio61523.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
