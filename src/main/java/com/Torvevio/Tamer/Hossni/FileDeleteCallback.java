/*
 * Keeps the uri and path of one deletion. On success, it clears the item's cached flag, sets it to
 * READY and broadcasts the deletion; on failure, it only broadcasts a file error.
 */
package com.Torvevio.Tamer.Hossni;

/**
 * Updates the cache item once FileDeleteTask has deleted its file.
 */
final class FileDeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	FileDeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onResult(boolean deleted) {
		if(deleted) {
			service.setItemFlag(uri, false);
			service.setItemStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		} else {
			// The item's flag and state stay as they were when the file could not be removed.
			service.broadcastFileError(uri);
		}
	}
}
