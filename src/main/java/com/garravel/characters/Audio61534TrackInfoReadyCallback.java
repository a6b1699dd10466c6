/*
 * Callback that ends the pending track-info request and shows dialog 2 with the item's title and
 * description, plus the artist, album and year from the lookup.
 */
package com.garravel.characters;

final class Audio61534TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio61534 owner;
	final AudioItem item;

	Audio61534TrackInfoReadyCallback(final Audio61534 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with those three fields set to empty strings so no
		// earlier track's values remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.currentTask = null;
		owner.showDialog(2);
	}
}
