/*
 * Callback for a stream-info load on one item: a loaded result goes to the owner's showTrackInfo
 * with that item, while an error may store its html text on the owner.
 */
package com.garravel.characters;

final class Audio61531TrackInfoLoadListener implements LoaderListener.LoadCallback {
    final Audio61531 audio;
    final AudioItem item;
    
    Audio61531TrackInfoLoadListener(final Audio61531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only the not-status and bad-URL codes are recorded; any other error code is dropped.
        if (code != StreamInfoTask.ERROR_NOT_STATUS && code != StreamInfoTask.ERROR_BAD_URL) {
            return;
        }
        this.audio.lastBadHtml = html;
    }
}
