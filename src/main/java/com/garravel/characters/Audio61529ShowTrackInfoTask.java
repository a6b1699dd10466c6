/*
 * Opens the Audio61529 track-info dialog with only the item's title and description, after
 * removing dialog 3 and clearing pendingItem and currentTask; the other fields are blanked.
 */
package com.garravel.characters;

final class Audio61529ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio61529 audio;

	Audio61529ShowTrackInfoTask(Audio61529 audio61529, AudioItem audioitem) {
		audio = audio61529;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
