package com.garravel.characters;

/** The app's cache settings: downloading tracks for offline play is on. */
public final class CacheSettings {

	/** Whether tracks are downloaded into the cache and cached files are used. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Whether downloads left queued in the cache index are started again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
