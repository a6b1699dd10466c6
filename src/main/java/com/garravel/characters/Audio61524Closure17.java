package com.garravel.characters;

final class Audio61524Closure17 implements TrackInfoCallback {

    final AudioItem item;
    final Audio61524 audio;

    Audio61524Closure17(Audio61524 a, AudioItem _item) {
        audio = a;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        Audio61524.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if(result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio61524.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio61524.access$5500(audio);
        audio.showDialog(2);
    }
}
