/*
 * When track metadata arrives, closes dialog 3 on the activity, copies the item's title and
 * description and the info's artist, album and year into its track info fields, and opens dialog
 * 2.
 */
package com.garravel.characters;

final class Audio61533TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Audio61533 activity;
  final AudioItem item;

  Audio61533TrackInfoReadyCallback(Audio61533 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blanked.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.currentTask = null;
    activity.showDialog(2);
  }
}
