package com.garravel.characters;

final class AudioTrackCallback implements LoaderListener.LoadCallback {

    final Audio61527 audio;
    final AudioItem audioItem;

    AudioTrackCallback(final Audio61527 audio, final AudioItem audioItem) {

        this.audio = audio;
        this.audioItem = audioItem;

    }

    @Override
    public final void onLoadResult(LoadResult result) {

        Audio61527.access$3300(this.audio, this.audioItem, result);

    }

    @Override
    public final void onLoadError(String url, int errorCode) {

        switch (errorCode) {

            case -3:
            case -1:

                this.audio.lastBadUrl = url;

            default:

        }

    }
}
