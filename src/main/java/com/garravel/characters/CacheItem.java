package com.garravel.characters;

/** One remote track in the cache index: its state, whether its file is downloaded, and that file's name. */
public class CacheItem {

	/** An item's state; its name is saved in the index and broadcast (extra STATUS). */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	/** The track's file is in the cache directory. */
	public boolean downloaded;
	/** The name of the track's file in the cache directory (AudioCacheService.getCachedPath gives its path). */
	public String fileName = "";
	/** Where the track was left (set with AudioCacheService.setItemProgress). */
	public int progress;
	/** The file the download is written to until it is complete. */
	public String tempPath = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
