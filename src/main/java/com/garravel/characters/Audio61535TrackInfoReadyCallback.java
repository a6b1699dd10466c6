/*
 * Callback that ends the pending lookup (dialog 3 removed, trackInfoItem and trackInfoTask nulled)
 * and shows dialog 2 with the item's title and description and the artist, album and year from the
 * result.
 */
package com.garravel.characters;

final class Audio61535TrackInfoReadyCallback implements TrackInfoCallback {
  final Audio61535 audio;
  final AudioItem item;
  
  Audio61535TrackInfoReadyCallback(Audio61535 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // With a null result the dialog still appears, with those three fields emptied so no earlier
    // values remain.
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    String str = this.item.description;
    this.audio.trackInfoDescription = str;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
