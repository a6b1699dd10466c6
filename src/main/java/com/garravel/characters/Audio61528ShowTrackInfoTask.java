/*
 * Opens the Audio61528 track-info dialog with just the item's title and description, after
 * removing dialog 3 and clearing gettingTrackInfoItem and currentTask.
 */
package com.garravel.characters;

final class Audio61528ShowTrackInfoTask implements Runnable {
    final Audio61528 owner;
    final AudioItem item;

    Audio61528ShowTrackInfoTask(Audio61528 audio61528, AudioItem audioItem) {
        this.owner = audio61528;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.gettingTrackInfoItem = null;
        this.owner.currentTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // The other fields are blanked so nothing from an earlier track remains, and the scroll
        // starts at the top.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
