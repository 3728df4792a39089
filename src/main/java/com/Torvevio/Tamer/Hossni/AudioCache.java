/*
 * Declares a per-uri download cache: reads of an item's state, path and cached flag, setters that
 * update them, a reverse lookup from file path to uri, and building a file path for a uri.
 */
package com.Torvevio.Tamer.Hossni;

/**
 * The cache of downloaded audio files, keyed by the track uri.
 */
interface AudioCache {
	CacheItem getItem(String uri);
	String getCacheDirPath();
	void setListener(CacheListener listener);
	void setItemProgress(String uri, int progress);
	void setItemState(String uri, int progress, CacheState status);
	void setItemStatus(String uri, CacheState status);
	void setItemPath(String uri, String path);
	void setItemFlag(String uri, boolean value);
	boolean hasItem(String uri);
	boolean isCached(String uri);
	CacheState getStatus(String uri);
	String getFilePath(String uri);
	String getItemUri(String filePath);
	String createFilePath(String uri);
}
