/*
 * Clears the activity's pending track-info request, then fills its info fields from the item alone
 * and shows dialog 2.
 */
package com.garravel.characters;

final class Audio61521ShowTrackInfoTask
  implements Runnable
{
  final Audio61521 audio;
  final AudioItem item;

  Audio61521ShowTrackInfoTask(Audio61521 pAudio, AudioItem pItem)
  {
    audio = pAudio;

    item = pItem;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    // Blanked so values from an earlier item never show alongside this title.
    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
