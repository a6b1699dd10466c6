/*
 * Fills the owner's track-info fields once a TrackInfo lookup for one item completes, then
 * replaces dialog 3 with dialog 2. Title and description always come from the item. Artist, album
 * and year come from the result, or become empty strings when it is null.
 */
package com.garravel.characters;

final class Audio61531TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio61531 audio;
    final AudioItem item;
    
    Audio61531TrackInfoReadyCallback(final Audio61531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoItem = null;
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        }
        else {
            this.audio.trackAlbum = (this.audio.trackArtist = (this.audio.trackYear = ""));
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.infoTask = null;
        this.audio.showDialog(2);
    }
}
