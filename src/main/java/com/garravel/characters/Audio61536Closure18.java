package com.garravel.characters;

final class Audio61536Closure18 implements Runnable {

	final Audio61536 owner;
	final AudioItem item;

	Audio61536Closure18(final Audio61536 audio61536, final AudioItem item) {
		owner = audio61536;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Audio61536.access$5300(owner);
		Audio61536.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio61536.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
