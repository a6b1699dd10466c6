/*
 * Reports a stream-info load for one AudioItem back to Audio61525: a loaded result goes to
 * showTrackInfo with the captured item.
 */
package com.garravel.characters;

final class Audio61525TrackInfoLoadListener implements LoaderListener.LoadCallback {

    private final AudioItem item;

    Audio61525TrackInfoLoadListener(final Audio61525 outer, AudioItem i) {
        this.outer = outer;

        item = i;
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status) {
        // Only these two codes store the string in lastBadHtml; other codes are ignored.
        if (status == StreamInfoTask.ERROR_NOT_STATUS || status == StreamInfoTask.ERROR_BAD_URL) {
            outer.lastBadHtml = html;
        }
    }

    private final Audio61525 outer;
}
