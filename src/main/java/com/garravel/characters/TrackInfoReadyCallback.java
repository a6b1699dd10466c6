/*
 * Callback that copies a fetched TrackInfo into the activity's track-info fields and opens dialog
 * 2. It differs from ShowTrackInfoTask only in taking artist, album and year from the result.
 */
package com.garravel.characters;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio61455 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio61455 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, and the three fields get empty strings instead of
		// nulls.
		if(trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.metadataTask = null;
		this.outer.showDialog(2);
	}
}
