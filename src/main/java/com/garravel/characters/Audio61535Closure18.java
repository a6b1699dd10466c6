package com.garravel.characters;

final class Audio61535Closure18 implements Runnable {
  final Audio61535 audio;
  
  final AudioItem item;
  
  Audio61535Closure18(Audio61535 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio61535.access$5300(this.audio);
    Audio61535.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    String str = this.item.path;
    this.audio.infoPath = str;
    Audio61535.access$5100(this.audio);
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
