package com.garravel.characters;

final class Audio61533TrackInfoLoadListener
  implements LoaderListener.LoadCallback
{
  final Audio61533 activity;
  final AudioItem item;

  Audio61533TrackInfoLoadListener(Audio61533 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String loadId, int errorId)
  {
    if ((errorId != -3) && (errorId != -1))
    {
      return;
    }
    activity.lastBadHtml = loadId;
  }
}
