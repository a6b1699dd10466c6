package com.garravel.characters;

/** What the audio screens hold of their connection to the cache service (AudioCacheService). */
public interface CacheConnectionHolder {
}
