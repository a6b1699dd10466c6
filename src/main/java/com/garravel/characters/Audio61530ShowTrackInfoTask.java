/*
 * Opens the Audio61530 track-info dialog with only the item's title and description, after
 * removing dialog 3 and clearing pendingTrackItem and currentTask.
 */
package com.garravel.characters;

final class Audio61530ShowTrackInfoTask implements Runnable {
    final Audio61530 audio;
    final AudioItem item;

    Audio61530ShowTrackInfoTask(Audio61530 audio61530, AudioItem audioItem) {
        this.audio = audio61530;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTrackItem = null;
        this.audio.currentTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and stream text are blanked so nothing from an earlier track shows
        // through.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
