/*
 * Passes one AudioItem's stream-info load result back to its Audio61527 owner: a success is shown
 * as track info, and a URL failing with ERROR_NOT_STATUS or ERROR_BAD_URL is stored as lastBadUrl.
 */
package com.garravel.characters;

final class AudioTrackCallback implements LoaderListener.LoadCallback {

    final Audio61527 audio;
    final AudioItem audioItem;

    AudioTrackCallback(final Audio61527 audio, final AudioItem audioItem) {

        this.audio = audio;
        this.audioItem = audioItem;

    }

    @Override
    public final void onLoaded(StreamInfo result) {

        this.audio.showTrackInfo(this.audioItem, result);

    }

    @Override
    public final void onError(String url, int errorCode) {

        // Other error codes leave lastBadUrl unchanged.
        switch (errorCode) {

            case StreamInfoTask.ERROR_NOT_STATUS:
            case StreamInfoTask.ERROR_BAD_URL:

                this.audio.lastBadUrl = url;

            default:

        }

    }
}
