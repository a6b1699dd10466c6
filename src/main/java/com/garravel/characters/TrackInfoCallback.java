package com.garravel.characters;

/** Told on the main thread the tags that an AssetInfoTask or a LocalInfoTask read: null when the track can't be read. */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
