/*
 * Opens the Audio61524 track-info dialog without fetched metadata: after dialog 3 is removed and
 * the pending item and task are cleared, only the item's title and description are shown.
 */
package com.garravel.characters;

final class Audio61524ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio61524 audio;

    Audio61524ShowTrackInfoTask(Audio61524 a, AudioItem _item) {
        audio = a;
        item = _item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // Blanked so values from an earlier track don't carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
