/*
 * Fills an Audio61532's track-info fields when a TrackInfo lookup for one item finishes, then
 * closes dialog 3 and shows dialog 2. Title and description come from the item. Artist, album and
 * year come from the result, or are set to empty strings when it is null.
 */
package com.garravel.characters;

final class Audio61532TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio61532 outer;

    Audio61532TrackInfoReadyCallback(Audio61532 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoItem = null;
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.infoTask = null;
        outer.showDialog(2);
    }

    final AudioItem item;
}
