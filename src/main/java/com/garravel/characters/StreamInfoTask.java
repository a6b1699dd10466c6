package com.garravel.characters;

/** Fetches a live stream's status. Only what compiles: the track-info work comes with its own issue. */
public class StreamInfoTask extends TrackInfoTask<String> {

	public interface StreamInfoListener {
		void onComplete(String title, TrackInfo2 info);

		void onError(String errorMessage);
	}

	public StreamInfoTask(StreamInfoListener listener) {
	}

	@Override
	protected TrackInfo2 doInBackground(String... uris) {
		return null;
	}
}
