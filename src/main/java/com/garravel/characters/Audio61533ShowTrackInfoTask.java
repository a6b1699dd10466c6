/*
 * When run, closes dialog 3 on the Audio61533 activity, clears its pending item and task, fills
 * the track info fields from the item alone, blanking artist, album, year and stream text, then
 * opens dialog 2.
 */
package com.garravel.characters;

final class Audio61533ShowTrackInfoTask
  implements Runnable
{
  final Audio61533 activity;
  final AudioItem item;

  Audio61533ShowTrackInfoTask(Audio61533 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.pendingItem = null;
    activity.currentTask = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
