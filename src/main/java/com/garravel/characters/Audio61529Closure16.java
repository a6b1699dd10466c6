package com.garravel.characters;

final class Audio61529Closure16 implements TrackInfoClient.ItemListener {
	final AudioItem item;
	final Audio61529 audio;

	Audio61529Closure16(Audio61529 audio61529, AudioItem audioitem) {
		audio = audio61529;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo_2) {
		Audio61529.access$3300(audio, item, trackinfo_2);
	}

	@Override
	public final void onStatus(String s, int i) {
		if(i == -3 || i == -1) {
			audio.trackInfoError = s;
		}
	}
}
