/*
 * Runnable that ends the pending track-info request on audio and shows dialog 2 with only the
 * item's title and description; the other text fields are blanked.
 */
package com.garravel.characters;

final class Audio61535ShowTrackInfoTask implements Runnable {
  final Audio61535 audio;
  
  final AudioItem item;
  
  Audio61535ShowTrackInfoTask(Audio61535 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    String str = this.item.description;
    this.audio.trackInfoDescription = str;
    // The scroll offset and showingTrackInfo are set before showDialog(2) is called.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
