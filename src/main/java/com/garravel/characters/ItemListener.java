package com.garravel.characters;

/** Told when a cached item's state changes in an AudioCacheMap. */
public interface ItemListener {

	void onStatusChanged(String id, CacheItem.CacheState state);
}
