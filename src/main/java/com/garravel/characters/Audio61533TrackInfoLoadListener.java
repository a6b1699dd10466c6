/*
 * Load callback for a stream metadata lookup: a successful result goes, with the item, to the
 * activity's showTrackInfo.
 */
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
  public final void onLoaded(StreamInfo result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only not-status and bad-URL errors record the URL in lastBadHtml; every other error code is
    // ignored.
    if ((code != StreamInfoTask.ERROR_NOT_STATUS) && (code != StreamInfoTask.ERROR_BAD_URL))
    {
      return;
    }
    activity.lastBadHtml = url;
  }
}
