/*
 * Runnable that shows track info for an item with no metadata on an Audio61532: it closes dialog
 * 3, clears the pending item and task, takes title and description from the item, empties the
 * other fields and shows dialog 2.
 */
package com.garravel.characters;

final class Audio61532ShowTrackInfoTask implements Runnable {
    final Audio61532 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio61532ShowTrackInfoTask(Audio61532 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    final AudioItem item;
}
