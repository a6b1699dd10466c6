package com.garravel.characters;

final class Audio61534Closure17 implements InfoCallback {

	final Audio61534 owner;
	final AudioItem item;

	Audio61534Closure17(final Audio61534 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio61534.access$5300(owner);

		owner.trackInfoTitle = item.title;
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

		Audio61534.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio61534.access$5500(owner);
		owner.showDialog(2);
	}
}
