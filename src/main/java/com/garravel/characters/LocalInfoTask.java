/*
 * Reads a track's tags from the first string given, a URL or file path, and passes the TrackInfo,
 * or null when the retriever throws, to the callback in onPostExecute.
 */
package com.garravel.characters;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL or a file path. */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public LocalInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only uris[0] is read; any further strings are ignored. The header map is empty.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			TrackInfo.release(retriever);
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
