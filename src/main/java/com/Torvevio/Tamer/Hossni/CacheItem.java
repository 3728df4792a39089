package com.Torvevio.Tamer.Hossni;

/**
 * One entry of the cache: the file path, the saved playback position, the state and the cached flag.
 */
final class CacheItem {
	String path = "";
	int progress;
	CacheState state = CacheState.NONE;
	boolean cached;

	/**
	 * Each call returns a new instance, so callers may change it freely.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

	boolean isCached() {
		return cached;
	}

	CacheState getState() {
		return state;
	}
}
