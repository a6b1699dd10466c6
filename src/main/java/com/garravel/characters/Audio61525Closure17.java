package com.garravel.characters;

final class Audio61525Closure17 implements TrackInfoCallback {

    private final AudioItem item;

    Audio61525Closure17(final Audio61525 outer, AudioItem i) {
        this.outer = outer;

        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        Audio61525.access$5300(outer);

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio61525.access$5100(outer);

        outer.showingTrackInfo = true;

        Audio61525.access$5500(outer);

        outer.showDialog(2);
    }

    private final Audio61525 outer;
}
