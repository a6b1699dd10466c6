package com.garravel.characters;

final class Audio61521Closure16
  implements TrackLookup.Listener
{
  final Audio61521 audio;
  final AudioItem item;

  Audio61521Closure16(Audio61521 pAudio, AudioItem pItem)
  {
    audio = pAudio;

    item = pItem;
  }
  @Override
  public final void onLoaded(TrackLookupResult pResult) {
    Audio61521.access$3300(audio, item, pResult);
  }

  @Override
  public final void onFailed(String url, int pErrorCode) {
    if ((pErrorCode == -3) || (pErrorCode == -1)) {
      audio.lastFailedUrl = url;
    }
  }
}
