package com.garravel.characters;

final class AudioRetryRunnable implements Runnable {

    final Audio61527 audio;
    final AudioItem audioItem;

    AudioRetryRunnable(final Audio61527 audio, final AudioItem audioItem) {

        this.audio = audio;
        this.audioItem = audioItem;

    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        Audio61527.access$5300(audio);

        Audio61527.access$5500(audio);
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;

        Audio61527.access$5100(audio);

        audio.showingTrackInfo = true;

        audio.showDialog(2);


    }
}
