package com.garravel.characters;

final class Audio61529Closure17 implements InfoCallback {
	final AudioItem item;
	final Audio61529 audio;

	Audio61529Closure17(Audio61529 audio61529, AudioItem audioitem) {
		audio = audio61529;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio61529.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if(trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio61529.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio61529.access$5500(audio);
		audio.showDialog(2);
	}
}
