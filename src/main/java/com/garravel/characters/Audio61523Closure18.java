package com.garravel.characters;

final class Audio61523Closure18 implements Runnable {
   final Audio61523 activity;
   final AudioItem item;

   Audio61523Closure18(Audio61523 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio61523.access$5300(this.activity);
      Audio61523.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      Audio61523.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
