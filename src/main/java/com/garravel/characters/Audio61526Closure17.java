package com.garravel.characters;

final class Audio61526Closure17 implements TrackInfoCallback {
    Audio61526Closure17(Audio61526 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio61526.access$5300(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio61526.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio61526.access$5500(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio61526 owner;
}
