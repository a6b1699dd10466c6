/*
 * Shows the Audio61525 track-info dialog with only the item's title and description, having
 * removed dialog 3 and cleared the pending item and task.
 */
package com.garravel.characters;

final class Audio61525ShowTrackInfoTask implements Runnable {

    private final AudioItem item;

    Audio61525ShowTrackInfoTask(final Audio61525 outer, AudioItem i) {
        this.outer = outer;

        item = i;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.pendingItem = null;
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        // Artist, album, year and stream text are blanked so values from an earlier track don't
        // linger.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

    private final Audio61525 outer;
}
