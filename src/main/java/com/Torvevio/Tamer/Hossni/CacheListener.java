package com.Torvevio.Tamer.Hossni;

/**
 * Told when the state of a cache item changes.
 */
interface CacheListener {
	/**
	 * Receives the item's uri and the state it has just entered.
	 */
	void onStatusChanged(String uri, CacheState status);
}
