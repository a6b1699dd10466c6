package com.garravel.characters;

final class Audio61536TrackInfoLoadListener implements LoaderListener.LoadCallback {

	final Audio61536 owner;
	final AudioItem item;

	Audio61536TrackInfoLoadListener(final Audio61536 audio61536, final AudioItem item) {
		owner = audio61536;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo _loadResult) {
		
		owner.showTrackInfo(item, _loadResult);
	}

	@Override
	public final void onError(String html, int code) {
		
		// only a page that is not a status, or a bad URL, keeps the text
		if ((code != StreamInfoTask.ERROR_NOT_STATUS) && (code != StreamInfoTask.ERROR_BAD_URL)) {
			return;
		}
		owner.lastBad7Html = html;
	}
}
