package com.garravel.characters;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track file's tags; a tag the file lacks is null. */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;

	/** The tags of the file the retriever is set to; then frees the retriever. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing is left to free
		}
	}
}
