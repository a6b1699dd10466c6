package com.garravel.characters;

/** Hears from a file's track-info task. Only what compiles: the track-info work comes with its own issue. */
public interface AudioInfoListener {

	void onComplete(String title, TrackInfo2 info);

	void onError(String errorMessage);
}
