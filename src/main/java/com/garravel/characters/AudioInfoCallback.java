/*
 * Copies a track-info lookup result, plus the item's own title and description, into Audio61527's
 * track-info fields, then swaps dialog 3 for dialog 2.
 */
package com.garravel.characters;

final class AudioInfoCallback implements TrackInfoCallback {

    final Audio61527 audio;
    final AudioItem audioItem;

    AudioInfoCallback(final Audio61527 audio, final AudioItem audioItem) {

        this.audio = audio;
        this.audioItem = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {

        audio.removeDialog(3);
        audio.trackInfoItem = null;

        audio.trackInfoTitle = audioItem.title;

        // A null result still opens the dialog, with artist, album and year blanked rather than
        // kept from an earlier track.
        if (ti != null) {

            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;

        } else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = audioItem.description;

        // Each new track's info starts scrolled to the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;

        audio.showDialog(2);

    }
}
