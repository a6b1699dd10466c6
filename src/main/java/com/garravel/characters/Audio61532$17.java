package com.garravel.characters;

final class Audio61532$17 implements InfoCallback {
    final Audio61532 outer;

    Audio61532$17(Audio61532 outer0, AudioItem item)
    {
        outer = outer0;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio61532.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio61532.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio61532.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
}
