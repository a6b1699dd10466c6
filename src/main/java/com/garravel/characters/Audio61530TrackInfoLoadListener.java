/*
 * Routes a stream-info load for one AudioItem back to Audio61530: a loaded result goes to
 * showTrackInfo with the captured item.
 */
package com.garravel.characters;

final class Audio61530TrackInfoLoadListener implements LoaderListener.LoadCallback {
    final Audio61530 audio;
    final AudioItem item;

    Audio61530TrackInfoLoadListener(Audio61530 audio61530, AudioItem audioItem) {
        this.audio = audio61530;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int status) {
        // Both matching cases store the URL in lastHtml and then fall through into the empty
        // default; other statuses change nothing.
        switch (status) {
            case StreamInfoTask.ERROR_NOT_STATUS:
            case StreamInfoTask.ERROR_BAD_URL:
                this.audio.lastHtml = url;
            default:
        }
    }

    @Override
    public final void onLoaded(StreamInfo loadResult) {
        this.audio.showTrackInfo(this.item, loadResult);
    }
}
