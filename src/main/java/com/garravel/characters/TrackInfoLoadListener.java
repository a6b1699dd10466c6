/*
 * Forwards the result of a stream-info load to an Audio61455 activity. On success, showTrackInfo
 * receives the stored item and the loaded StreamInfo, and two error codes keep the returned page
 * HTML in lastBadHtml.
 */
package com.garravel.characters;

final class TrackInfoLoadListener implements LoaderListener.LoadCallback {
	final Audio61455 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audio61455 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String pageHtml, int errorCode) {
		// Every other error code is ignored, so lastBadHtml keeps its earlier value.
		if(errorCode == StreamInfoTask.ERROR_NOT_STATUS || errorCode == StreamInfoTask.ERROR_BAD_URL) {
			this.outer.lastBadHtml = pageHtml;
		}

	}
}
