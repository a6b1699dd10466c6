/*
 * Turns metadata read for one AudioItem into the Audio61525 track-info dialog: dialog 3 is
 * removed, the pending item and task are cleared, fields are filled from item and result, and
 * dialog 2 is shown last.
 */
package com.garravel.characters;

final class Audio61525TrackInfoReadyCallback implements TrackInfoCallback {

    private final AudioItem item;

    Audio61525TrackInfoReadyCallback(final Audio61525 outer, AudioItem i) {
        this.outer = outer;

        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;
        // With a null result the dialog still opens; blanking artist, album and year keeps stale
        // values out.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.trackInfoTask = null;

        outer.showDialog(2);
    }

    private final Audio61525 outer;
}
