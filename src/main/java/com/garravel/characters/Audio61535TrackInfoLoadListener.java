/*
 * Loader callback for one item: a loaded StreamInfo is passed with that item to
 * audio.showTrackInfo.
 */
package com.garravel.characters;

final class Audio61535TrackInfoLoadListener implements LoaderListener.LoadCallback {
  final Audio61535 audio;
  final AudioItem item;
  
  Audio61535TrackInfoLoadListener(Audio61535 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(StreamInfo result) {
    audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String destUrlOrPath, int errorCode) {
    // The two cases fall through together; any other error code leaves lastBadHtml unchanged.
    switch (errorCode) {
      case StreamInfoTask.ERROR_NOT_STATUS:
      case StreamInfoTask.ERROR_BAD_URL:
        audio.lastBadHtml = destUrlOrPath;
    }
  }
}
