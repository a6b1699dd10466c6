package com.garravel.characters;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
    final Audio61520 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio61520 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio61520.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio61520.access$5100(owner);
        owner.infoShowing = true;
        Audio61520.access$5500(owner);
        owner.showDialog(2);
    }
}
