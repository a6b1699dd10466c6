package com.garravel.characters;

final class Audio61535Closure17 implements TrackInfoCallback {
  final Audio61535 audio;
  final AudioItem item;
  
  Audio61535Closure17(Audio61535 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    Audio61535.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    if (info != null) {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoYear = info.year;
    } else {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    } 
    this.audio.infoComment = "";
    String str = this.item.path;
    this.audio.infoPath = str;
    Audio61535.access$5100(this.audio);
    this.audio.trackInfoShown = true;
    Audio61535.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
