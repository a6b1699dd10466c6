package com.garravel.characters;

final class Audio61530TrackInfoLoadListener implements LoaderListener.LoadCallback {
    final Audio61530 audio;
    final AudioItem item;

    Audio61530TrackInfoLoadListener(Audio61530 audio61530, AudioItem audioItem) {
        this.audio = audio61530;
        this.item = audioItem;
    }

    @Override
    public final void onError(String str, int status) {
        switch (status) {
            case -3:
            case -1:
                this.audio.lastHtml = str;
            default:
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 loadResult) {
        Audio61530.access$3300(this.audio, this.item, loadResult);
    }
}
