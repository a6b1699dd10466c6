package com.garravel.characters;

/** Reads the tags of a track at a URI. Only what compiles: the track-info work comes with its own issue. */
public class LocalInfoTask extends TrackInfoTask<String> {

	public LocalInfoTask(AudioInfoListener listener) {
	}

	@Override
	protected TrackInfo2 doInBackground(String... uris) {
		return null;
	}
}
