package com.Torvevio.Tamer.Hossni;

/**
 * The state of a cache item, from downloading to playing.
 */
enum CacheState {
	/**
	 * Download and playback states share this one type, so an item holds only one of them at a
	 * time.
	 */
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
