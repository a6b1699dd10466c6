/*
 * Turns metadata read for one AudioItem into the Audio61528 track-info dialog: dialog 3 is
 * removed, gettingTrackInfoItem and currentTask are cleared, fields are filled from the item and
 * result, and dialog 2 is shown as the final step.
 */
package com.garravel.characters;

final class Audio61528TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio61528 owner;
    final AudioItem item;

    Audio61528TrackInfoReadyCallback(Audio61528 audio61528, AudioItem audioItem) {
        this.owner = audio61528;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are blanked so values from
        // an earlier track don't stay.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.currentTask = null;
        this.owner.showDialog(2);
    }
}
