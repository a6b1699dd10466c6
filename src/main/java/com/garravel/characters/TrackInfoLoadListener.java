package com.garravel.characters;

final class TrackInfoLoadListener implements TrackInfoLoader.ItemListener {
	final Audio61455 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audio61455 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		Audio61455.showTrackInfo(this.outer, this.item, info);
	}

	@Override
	public final void onLoadFailed(String pageHtml, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = pageHtml;
		}

	}
}
