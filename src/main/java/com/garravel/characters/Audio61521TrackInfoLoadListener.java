/*
 * Passes the outcome of a stream-info load for one item back to the activity: success hands the
 * result to showTrackInfo, and some failures record the URL.
 */
package com.garravel.characters;

final class Audio61521TrackInfoLoadListener
  implements LoaderListener.LoadCallback
{
  final Audio61521 audio;
  final AudioItem item;

  Audio61521TrackInfoLoadListener(Audio61521 pAudio, AudioItem pItem)
  {
    audio = pAudio;

    item = pItem;
  }
  @Override
  public final void onLoaded(StreamInfo pResult) {
    audio.showTrackInfo(item, pResult);
  }

  @Override
  public final void onError(String url, int pErrorCode) {
    // Only these two error codes record the URL; any other error code is ignored.
    if ((pErrorCode == StreamInfoTask.ERROR_NOT_STATUS) || (pErrorCode == StreamInfoTask.ERROR_BAD_URL)) {
      audio.lastFailedUrl = url;
    }
  }
}
