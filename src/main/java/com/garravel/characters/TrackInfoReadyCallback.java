package com.garravel.characters;

final class TrackInfoReadyCallback implements InfoCallback {
	final Audio61455 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio61455 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio61455.resetTrackInfoState(this.outer);
		this.outer.trackInfoTitle = this.item.title;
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
		Audio61455.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Audio61455.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
