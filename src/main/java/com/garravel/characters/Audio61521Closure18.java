package com.garravel.characters;

final class Audio61521Closure18
  implements Runnable
{
  final Audio61521 audio;
  final AudioItem item;

  Audio61521Closure18(Audio61521 pAudio, AudioItem pItem)
  {
    audio = pAudio;

    item = pItem;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio61521.access$5300(audio);
    Audio61521.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio61521.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
