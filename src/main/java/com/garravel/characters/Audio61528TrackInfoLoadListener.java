/*
 * Returns a stream-info load for one AudioItem to Audio61528: a loaded result goes to
 * showTrackInfo with the captured item.
 */
package com.garravel.characters;

final class Audio61528TrackInfoLoadListener implements LoaderListener.LoadCallback {
    final Audio61528 owner;
    final AudioItem item;

    Audio61528TrackInfoLoadListener(Audio61528 audio61528, AudioItem audioItem) {
        this.owner = audio61528;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the string in lastStatusHtml; other codes do nothing.
        if (code == StreamInfoTask.ERROR_NOT_STATUS || code == StreamInfoTask.ERROR_BAD_URL) {
            this.owner.lastStatusHtml = url;
        }
    }
}
