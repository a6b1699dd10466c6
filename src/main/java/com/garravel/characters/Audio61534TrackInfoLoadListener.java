/*
 * Loader callback for one item: a loaded StreamInfo goes to owner.showTrackInfo with that item,
 * and some errors record the failing URL.
 */
package com.garravel.characters;

final class Audio61534TrackInfoLoadListener implements LoaderListener.LoadCallback {

	final Audio61534 owner;
	final AudioItem item;

	Audio61534TrackInfoLoadListener(final Audio61534 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Other error codes are ignored, leaving lastBadHtml as it was.
		if (responseCode == StreamInfoTask.ERROR_NOT_STATUS || responseCode == StreamInfoTask.ERROR_BAD_URL) {
			owner.lastBadHtml = url;
		}
	}
}
