/*
 * Runnable that opens the track-info dialog using only the AudioItem's title and description. It
 * closes dialog 3, blanks artist, album, year and shoutcast, resets the scroll value to 0, and
 * opens dialog 2.
 */
package com.garravel.characters;

final class ShowTrackInfoTask implements Runnable {
	final Audio61455 outer;
	final AudioItem item;

	ShowTrackInfoTask(Audio61455 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Both request references are dropped before dialog 2 opens, so the activity keeps no
		// finished lookup.
		this.outer.pendingItem = null;
		this.outer.metadataTask = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
