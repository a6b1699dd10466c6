/*
 * Runnable that ends the owner's pending track-info request and shows dialog 2 filled from the
 * item alone: title and description copied; artist, album, year and shoutcast blanked.
 */
package com.garravel.characters;

final class Audio61536ShowTrackInfoTask implements Runnable {

	final Audio61536 owner;
	final AudioItem item;

	Audio61536ShowTrackInfoTask(final Audio61536 audio61536, final AudioItem item) {
		owner = audio61536;
		this.item = item;
	}

	@Override
	public final void run() {
		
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
