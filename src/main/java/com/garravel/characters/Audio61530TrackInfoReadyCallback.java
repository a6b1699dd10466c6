/*
 * Turns metadata read for one AudioItem into the Audio61530 track-info dialog: dialog 3 is
 * removed, pendingTrackItem and currentTask are cleared, fields are filled from item and result,
 * and dialog 2 is shown last.
 */
package com.garravel.characters;

final class Audio61530TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio61530 audio;
    final AudioItem item;

    Audio61530TrackInfoReadyCallback(Audio61530 audio61530, AudioItem audioItem) {
        this.audio = audio61530;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // With a null result the dialog still opens, and artist, album and year are blanked so
        // earlier values don't remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.currentTask = null;
        this.audio.showDialog(2);
    }
}
