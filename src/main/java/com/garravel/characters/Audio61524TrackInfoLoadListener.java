/*
 * Carries a stream-info load for one AudioItem back to Audio61524: a loaded result goes to
 * showTrackInfo together with the captured item.
 */
package com.garravel.characters;

final class Audio61524TrackInfoLoadListener implements LoaderListener.LoadCallback {

    final AudioItem item;
    final Audio61524 audio;

    Audio61524TrackInfoLoadListener(Audio61524 a, AudioItem _item) {
        audio = a;
        item = _item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NOT_STATUS and ERROR_BAD_URL record the URL in lastHtml; other codes change
        // nothing.
        switch(code) {
            case StreamInfoTask.ERROR_NOT_STATUS:
            case StreamInfoTask.ERROR_BAD_URL:
                audio.lastHtml = url;
                break;
            default:
                return;
        }
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        audio.showTrackInfo(item, result);
    }
}
