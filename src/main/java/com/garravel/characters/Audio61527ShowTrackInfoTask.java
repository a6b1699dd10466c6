/*
 * Shows the Audio61527 track-info dialog without fetched metadata: dialog 3 is removed, the
 * pending item and task are cleared, and only the item's title and description are filled in.
 */
package com.garravel.characters;

final class Audio61527ShowTrackInfoTask implements Runnable {

    final Audio61527 audio;
    final AudioItem audioItem;

    Audio61527ShowTrackInfoTask(final Audio61527 audio, final AudioItem audioItem) {

        this.audio = audio;
        this.audioItem = audioItem;

    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.trackInfoItem = null;

        audio.trackInfoTask = null;
        audio.trackInfoTitle = audioItem.title;
        // Blanked so an earlier track's artist, album, year or stream text doesn't carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);


    }
}
