/*
 * Fills the Audio61524 track-info fields from one AudioItem and the metadata read for it, after
 * removing dialog 3 and clearing the pending item, then shows dialog 2 as the last step.
 */
package com.garravel.characters;

final class Audio61524TrackInfoReadyCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio61524 audio;

    Audio61524TrackInfoReadyCallback(Audio61524 a, AudioItem _item) {
        audio = a;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no earlier
        // values remain.
        if(result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
