/*
 * Runnable that shows track info built from the item alone: only title and description are filled,
 * the other text fields blanked.
 */
package com.garravel.characters;

final class Audio61534ShowTrackInfoTask implements Runnable {

	final Audio61534 owner;
	final AudioItem item;

	Audio61534ShowTrackInfoTask(final Audio61534 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The pending request is ended before dialog 2 appears.
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.currentTask = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
