package com.garravel.characters;

final class Audio61521Closure17
  implements TrackMetadataCallback
{
  final Audio61521 audio;
  final AudioItem item;

  Audio61521Closure17(Audio61521 pAudio, AudioItem pItem)
  {
    audio = pAudio;

    item = pItem;
  }
  @Override
  public final void onTrackInfo(TrackMetadata pInfo) {
    audio.removeDialog(3);
    Audio61521.access$5300(audio);
    audio.trackInfoTitle = item.title;
    if (pInfo != null)
    {
      audio.trackInfoArtist = pInfo.artist;
      audio.trackInfoAlbum = pInfo.album;
      audio.trackInfoYear = pInfo.year;
    }
    else
    {
      audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio61521.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio61521.access$5500(audio);
    audio.showDialog(2);
  }
}
