/*
 * Turns metadata read for one AudioItem into the Audio61529 track-info dialog, filling the fields
 * from item and result between removing dialog 3 and showing dialog 2.
 */
package com.garravel.characters;

final class Audio61529TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio61529 audio;

	Audio61529TrackInfoReadyCallback(Audio61529 audio61529, AudioItem audioitem) {
		audio = audio61529;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank but still opens the dialog.
		if(trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.currentTask = null;
		audio.showDialog(2);
	}
}
