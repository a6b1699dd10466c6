/*
 * Runnable that shows track info without metadata: it closes dialog 3, clears the pending lookup,
 * keeps only the item's title and description, then shows dialog 2.
 */
package com.garravel.characters;

final class Audio61531ShowTrackInfoTask implements Runnable {
    final Audio61531 audio;
    final AudioItem item;
    
    Audio61531ShowTrackInfoTask(final Audio61531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoItem = null;
        this.audio.infoTask = null;
        this.audio.trackTitle = this.item.title;
        // One chained assignment sets year, artist and album to the same empty string.
        this.audio.trackAlbum = (this.audio.trackArtist = (this.audio.trackYear = ""));
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
