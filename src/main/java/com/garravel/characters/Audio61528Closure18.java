package com.garravel.characters;

final class Audio61528Closure18 implements Runnable {
    final Audio61528 owner;
    final AudioItem item;

    Audio61528Closure18(Audio61528 audio61528, AudioItem audioItem) {
        this.owner = audio61528;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio61528.access$5300(this.owner);
        Audio61528.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio61528.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
