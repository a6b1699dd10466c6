/*
 * Turns metadata read for one AudioItem into the Audio61526 track-info dialog: dialog 3 is
 * removed, infoItem and infoTask are cleared, fields are filled from item and result, and dialog 2
 * is shown last.
 */
package com.garravel.characters;

final class Audio61526TrackInfoReadyCallback implements TrackInfoCallback {
    Audio61526TrackInfoReadyCallback(Audio61526 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoItem = null;
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so earlier
        // values don't stay.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio61526 owner;
}
