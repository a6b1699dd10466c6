package com.garravel.characters;

final class AudioInfoCallback implements TrackInfoCallback {

    final Audio61527 audio;
    final AudioItem audioItem;

    AudioInfoCallback(final Audio61527 audio, final AudioItem audioItem) {

        this.audio = audio;
        this.audioItem = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {

        audio.removeDialog(3);
        Audio61527.access$5300(audio);

        audio.trackInfoTitle = audioItem.title;

        if (ti != null) {

            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;

        } else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = audioItem.description;

        Audio61527.access$5100(audio);

        audio.showingTrackInfo = true;
        Audio61527.access$5500(audio);

        audio.showDialog(2);

    }
}
