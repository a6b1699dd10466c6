/*
 * Takes a track lookup result and fills the owner's info fields from the result and the item, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item.
 */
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
        owner.trackInfoItem = null;
        owner.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of throwing on the
        // field reads.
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
        owner.trackInfoScrollY = 0;
        owner.infoShowing = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
