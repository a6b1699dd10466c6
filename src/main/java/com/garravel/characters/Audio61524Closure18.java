package com.garravel.characters;

final class Audio61524Closure18 implements Runnable {

    final AudioItem item;
    final Audio61524 audio;

    Audio61524Closure18(Audio61524 a, AudioItem _item) {
        audio = a;
        item = _item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio61524.access$5300(audio);
        Audio61524.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio61524.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
