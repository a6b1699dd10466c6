package com.garravel.characters;

final class Audio61532$18 implements Runnable {
    final Audio61532 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio61532.access$5300(outer);
        Audio61532.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio61532.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio61532$18(Audio61532 outer0, AudioItem audioitem)
    {
        outer = outer0;
        item = audioitem;
    }

    final AudioItem item;
}
