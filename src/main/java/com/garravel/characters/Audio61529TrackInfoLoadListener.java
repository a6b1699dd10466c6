/*
 * Hands a stream-info load for one AudioItem back to Audio61529, passing loaded results to
 * showTrackInfo.
 */
package com.garravel.characters;

final class Audio61529TrackInfoLoadListener implements LoaderListener.LoadCallback {
	final AudioItem item;
	final Audio61529 audio;

	Audio61529TrackInfoLoadListener(Audio61529 audio61529, AudioItem audioitem) {
		audio = audio61529;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamInfo trackinfo_2) {
		audio.showTrackInfo(item, trackinfo_2);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes store the string in lastBadHtml.
		if(code == StreamInfoTask.ERROR_NOT_STATUS || code == StreamInfoTask.ERROR_BAD_URL) {
			audio.lastBadHtml = url;
		}
	}
}
