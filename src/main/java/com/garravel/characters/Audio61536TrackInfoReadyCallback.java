/*
 * Callback that clears the owner's pending request and shows dialog 2 with the item's title and
 * description and, from the lookup, artist, album and year.
 */
package com.garravel.characters;

final class Audio61536TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio61536 owner;
	final AudioItem item;

	Audio61536TrackInfoReadyCallback(final Audio61536 audio61536, final AudioItem item) {
		owner = audio61536;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo _trackInfo) {
		
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks those three fields instead, so the dialog still opens without stale
		// values.
		if (null != _trackInfo) {
			owner.trackInfoArtist = _trackInfo.artist;
			owner.trackInfoAlbum = _trackInfo.album;
			owner.trackInfoYear = _trackInfo.year;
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
