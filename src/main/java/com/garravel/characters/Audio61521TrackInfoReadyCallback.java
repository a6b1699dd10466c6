/*
 * Receives track metadata for one item, copies it into the activity's track-info fields and then
 * shows dialog 2.
 */
package com.garravel.characters;

final class Audio61521TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Audio61521 audio;
  final AudioItem item;

  Audio61521TrackInfoReadyCallback(Audio61521 pAudio, AudioItem pItem)
  {
    audio = pAudio;

    item = pItem;
  }
  @Override
  public final void onTrackInfo(TrackInfo pInfo) {
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, just with empty artist, album and year.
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
    // Shoutcast is blanked here even when metadata arrived.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
    audio.showDialog(2);
  }
}
