package com.garravel.characters;

import android.content.res.AssetFileDescriptor;

/** Reads an asset track's tags. Only what compiles: the track-info work comes with its own issue. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(AudioInfoListener listener) {
	}

	@Override
	protected TrackInfo2 doInBackground(AssetFileDescriptor... files) {
		return null;
	}
}
