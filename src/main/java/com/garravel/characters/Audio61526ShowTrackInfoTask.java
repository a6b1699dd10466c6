/*
 * Opens the Audio61526 track-info dialog with only the item's title and description, after
 * removing dialog 3 and clearing infoItem and infoTask.
 */
package com.garravel.characters;

final class Audio61526ShowTrackInfoTask implements Runnable {
    Audio61526ShowTrackInfoTask(Audio61526 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoItem = null;
        owner.infoTask = null;
        owner.trackTitle = item.title;
        // The other fields are blanked so nothing from an earlier track shows.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio61526 owner;
}
