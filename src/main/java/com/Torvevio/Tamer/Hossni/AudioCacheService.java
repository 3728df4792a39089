package com.Torvevio.Tamer.Hossni;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Background service that downloads, cancels and deletes cached audio files,
 * keeps the status of each item and saves and loads the cache file.
 *
 * Broadcasts status changes, progress and error messages.
 */
public class AudioCacheService extends Service implements AudioCache {

	final static String EXTRA_FROM_URI = "com.Torvevio.Tamer.Hossni.extra.FROM_URI";
	final static String EXTRA_TO_PATH = "com.Torvevio.Tamer.Hossni.extra.TO_PATH";
	public final static String ACTION_START = "com.Torvevio.Tamer.Hossni.AudioCache.action.START";
	public final static String EXTRA_ERROR_MESSAGE = "com.Torvevio.Tamer.Hossni.extra.ERROR_MESSAGE";
	public final static String EXTRA_STATUS = "com.Torvevio.Tamer.Hossni.extra.STATUS";

	final static String ACTION_DOWNLOAD = "com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "com.Torvevio.Tamer.Hossni.AudioCache.action.DELETE";
	final static String ACTION_SET_ITEM = "com.Torvevio.Tamer.Hossni.AudioCache.action.SET_ITEM";

	public final static String EXTRA_FILENAME = "com.Torvevio.Tamer.Hossni.extra.FILENAME";

	public final static String BROADCAST_FILE_STATUS = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.STATUS_CHANGE";

	public final static String BROADCAST_CACHE_ERROR = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.ERROR";

	public static final String BROADCAST_CACHE_DOWNLOADED = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_CACHE_DOWNLOADING = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.DOWNLOADING";

	public static final String BROADCAST_FILE_DELETED = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.DELETED";

	public static final String EXTRA_FILE = "com.Torvevio.Tamer.Hossni.extra.FILE";
	public static final String EXTRA_AUTOPLAY = "com.Torvevio.Tamer.Hossni.extra.AUTOPLAY";

	/**
	 * fired when the cache has been saved.
	 */
	public static final String BROADCAST_CACHE_SAVED = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.SAVED";

	/**
	 * fired when the info about existing item in cache is found
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String ACTION_SAVE_CACHE = "com.Torvevio.Tamer.Hossni.AudioCache.action.SAVE_CACHE";
	public static final String BROADCAST_CACHE_LOADED = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CACHE_CANCELLED = "com.Torvevio.Tamer.Hossni.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_LOAD_CACHE = "com.Torvevio.Tamer.Hossni.AudioCache.action.LOAD_CACHE";

	/**
	 * get a specifc song from the cache list with all its data like the path and its state and byte length
	 */
	@Override
	public final CacheItem getItem(String uri) {
		// Before onCreate or after onDestroy the cache is null and these accessors return empty
		// values rather than throwing.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	/**
	 * @return the current cache directory path
	 */
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String uri, int progress) {
		if(cache != null) {
			cache.setItemProgress(uri, progress);
		}
	}

	@Override
	public final void setItemState(String uri, int progress, CacheState status) {
		if(cache != null) {
			cache.setItemState(uri, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String uri, CacheState status) {
		if(cache != null) {
			cache.setItemStatus(uri, status);
		}

	}

	@Override
	public final void setItemPath(String uri, String path) {
		if(cache != null) {
			cache.setItemPath(uri, path);
		}

	}

	final void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);

	}

	@Override
	public final void setItemFlag(String uri, boolean value) {
		if(cache != null) {
			cache.setItemFlag(uri, value);
		}
	}
	/**
	 * download the whole file from the online side and stored in the local storage
	 * @return true if the file is already cached or the download was started
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
		if(cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		// With overwrite true the cached copy is skipped and a fresh download is queued even if
		// the file exists.
		if(! overwrite && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			// An item marked cached whose file is gone falls through to a new download instead of
			// being reported as ready.
			if(new File(path).exists()) {
				cache.setItemStatus(uri, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		// Without a network the method returns false and no status changes, even for a cached item
		// whose file is missing.
		if(NetworkState.isOnline()) {
			cache.setItemStatus(uri, CacheState.QUEUED);
			File dir = new File(cache.getCacheDirPath());
			// The cache directory is created before the path is made so the downloader can write
			// into it; mkdirs does nothing if it exists.
			dir.mkdirs();
			String path = cache.createFilePath(uri);
			cache.setItemPath(uri, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
			intent.putExtra("com.Torvevio.Tamer.Hossni.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
			intent.putExtra("com.Torvevio.Tamer.Hossni.extra.OVERWRITE", overwrite);
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			// A text/html reply is listed as unacceptable, so an HTML page served in place of
			// audio is not stored as the file.
			intent.putStringArrayListExtra("com.Torvevio.Tamer.Hossni.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);
			return true;
		}
		return false;
	}

	@Override
	public final boolean hasItem(String uri) {
		return cache != null ? cache.hasItem(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getItemUri(String filePath) {
		return cache != null ? cache.getItemUri(filePath) : "";
	}

	@Override
	public final String createFilePath(String uri) {
		return cache != null ? cache.createFilePath(uri) : "";
	}

	/**
	 * request that the given cache file becomes the current one
	 * @param filename
	 */
	public final void requestCache(String filename) {
		if(filename == null || filename.length() <= 0) {
			return;
		}

		boolean newFile = false;

		if(cacheFileName == null || cacheFileName.length() == 0) {
			// If there is currently no file loaded, just load the new file.
			newFile = true;
		} else if(! filename.equals(cacheFileName)) {
			// If the file being requested is not the one currently loaded, save the
			// current file; the requested one is loaded once the save has finished.
			pendingFile = filename;
			// The requested file is only loaded from the saver's reply, so the current cache is
			// written out before it can be replaced by the new one.
			saveCache(cacheFileName);
		} else {
			// If the file being requested is the one currently loaded, do nothing.
			pendingFile = "";
		}

		if(newFile) {
			loadCache(filename);
		}

	}

	/**
	 * Initiate saving of a cache. May result in the loading
	 * of a cache immediately after it has been saved.
	 * @param filename
	 */
	private void saveCache(String filename) {
		if(filename != null && filename.length() > 0 && cache != null) {
			// If already saving the file, just return.
			if(filename.equals(savingFile)) {
				return;
			}

			// Start up a service to save the cache.
			Intent saver = new Intent(this, AudioCacheSaver.class);
			// The cast requires the cache to be an AudioCacheMap; another AudioCache here would
			// throw ClassCastException.
			saver.putExtra("com.Torvevio.Tamer.Hossni.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saver.putExtra(EXTRA_FILENAME, filename);

			saving = true;
			savingFile = filename;

			startService(saver);
		}
	}
	/**
	 * loading the cached file from the local storage
	 * @param filename
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0 && cache != null) {

			// If already loading the file, just return.
			if(filename.equals(loadingFile)) {
				return;
			}

			// Start up a service to load the cache.
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(EXTRA_FILENAME, filename);

			loading = true;
			loadingFile = filename;

			startService(loader);

			// Starting the load satisfies a pending request for the same file, so the saver's
			// reply will not start it again.
			if(filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	/**
	 * cancel downloading file if it currrently downloading but not if in the queue state
	 * @param uri
	 */
	public final void cancelDownload(String uri) {
		if(cache == null || uri == null || uri.length() <= 0) {
			return;
		}

		CacheState status = cache.getStatus(uri);

		// A queued request is still inside the downloader's queue and has no cancel path, so it
		// keeps its QUEUED status.
		if(status == CacheState.QUEUED) {
			// We cannot cancel the FileDownloader service call.
			return;
		} else if(status == CacheState.DOWNLOADING) {

			// Any status other than QUEUED or DOWNLOADING needs no cancel and is left as it is.
			Intent intent = new Intent("com.Torvevio.Tamer.Hossni.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			startService(intent);
		}
	}

	/**
	 * delete a single item from its associated file path
	 * @param uri
	 * @return false if the item is not cached or the deletion cannot be done now
	 */
	public final boolean deleteItem(String uri) {
		// Deletion is refused without a network as well as for items that are not cached.
		if(cache == null || uri == null || uri.length() <= 0 || ! NetworkState.isOnline() || ! cache.isCached(uri)) {
			return false;
		}

		String path = cache.getFilePath(uri);
		if(path != null && path.length() > 0) {
			if(new File(path).exists()) {
				// The file check and deletion run off the main thread in FileDeleteTask; the result
				// is reported through FileDeleteCallback.
				new FileDeleteTask(new FileDeleteCallback(this, uri, path)).execute(path);
			} else {
				// A missing file only clears the cached flag; the status is set to READY and
				// nothing is deleted.
				cache.setItemFlag(uri,  false);
				cache.setItemStatus(uri, CacheState.READY);
			}
		}
		// True means the deletion was started or the state reset, not that the file is gone yet.
		return true;
	}

	/**
	 * AudioCacheMap object to manage the cache
	 */
	AudioCache cache = new AudioCacheMap();
	/**
	 * name of the currently loaded cache file
	 */
	String cacheFileName = "";
	/**
	 * cache file to load once the current save has finished
	 */
	String pendingFile = "";
	/**
	 * cache file currently being loaded
	 */
	String loadingFile;
	/**
	 * cache file currently being saved
	 */
	String savingFile;
	boolean loading;
	boolean saving;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	CacheListener listener;

	private final Handler handler = new Handler();



	/**
	 * broadcast that loading or saving of a cache file was cancelled
	 * @param filename
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * broadcast that the file has been deleted
	 * @param fileUri
	 * @param path
	 */
	final void broadcastDeleted(String fileUri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_FILE_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fileUri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * broadcast an error in the current process
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * broadcast an error for a single file
	 * @param fileUri
	 */
	final void broadcastFileError(String fileUri) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, fileUri);
		sendBroadcast(intent);
	}

	/**
	 * broadcast the status of the file
	 * @param fileUri
	 * @param status
	 */
	final void broadcastStatus(String fileUri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_FILE_STATUS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileUri);
		sendBroadcast(intent);
	}

	/**
	 * broadcast an error
	 * @param fileUri
	 * @param errorMessage
	 */
	final void broadcastErrorMessage(String fileUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileUri);
		sendBroadcast(intent);
	}



	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a runtime receiver must declare whether it is exported; these only
			// take broadcasts from inside the app.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		NetworkState.init(this);
		AudioCacheMap.cacheDir = getCacheDir().getPath();
		// A fresh map replaces a null or EMPTY cache so every later call has a real map to work
		// on.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Item changes are reported through the service's listener until a loaded cache brings its
		// own.
		cache.setListener(new ServiceCacheListener(this));

		if(downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);

			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}


		if(saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Progress flags are reset when the receiver is registered, since a reply started
				// before it existed would never arrive.
				saving = false;
				savingFile = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}


	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// The current cache is saved on shutdown; the receivers are already unregistered, so the
		// SAVED reply will not be handled here.
		saveCache(cacheFileName);

		if(cache != null) {
			cache.setListener(null);
		}

		// Null after destroy makes the public accessors return their empty defaults instead of
		// touching a discarded map.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is assumed to carry an action; a null intent or action throws here.
		String action = intent.getAction();

		if(action.equals(ACTION_START)) {

		} else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if(filename == null || filename.length() == 0) {
				// An empty or missing filename falls back to the default cache file, for loading
				// as well as saving.
				filename = "com.Torvevio.Tamer.Hossni_cache.dat";
			}

			saveCache(filename);
		} else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if(filename == null || filename.length() == 0) {
				filename = "com.Torvevio.Tamer.Hossni_cache.dat";
			}
			loadCache(filename);
		} else if(action.equals(ACTION_SET_ITEM)) {
		} else if(action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.Torvevio.Tamer.Hossni.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(uri, overwrite, autoPlay);
		} else if(action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(uri);
		}

		// Not sticky: if the process is killed the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The filename must match loadingFile; a LOADED reply for any other file (for
				// example one superseded by a later request) is ignored so it cannot replace the
				// current cache.
				if(filename != null && filename.equals(service.loadingFile)) {
					// Service has loaded the AudioCacheMap.
					service.cacheFileName = filename;

					// The loaded map replaces the whole cache, so items and statuses set before
					// this point are discarded in favour of the file's contents.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.Torvevio.Tamer.Hossni.extra.AUDIO_CACHE");

					if(filename.equals(service.pendingFile)) {
						service.pendingFile = "";
					}
					// The new map starts without a listener, so one is attached here; without it
					// item changes on the loaded cache would not be reported.
					service.cache.setListener(new ServiceCacheListener(service));

					service.broadcastLoaded(filename);

					// Cache has been loaded, no longer loading.
					service.loading = false;
					// Cleared only after the broadcast, so a receiver of BROADCAST_CACHE_LOADED
					// still sees the load as in progress.
					service.loadingFile = "";
				}
			} else if("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if(filename != null && filename.equals(service.loadingFile)) {
					// Service has cancelled loading the AudioCacheMap.
					service.broadcastCancelled(filename);

					service.loading = false;
					service.loadingFile = "";
				}
			} else if("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if(filename != null && filename.equals(service.loadingFile)) {
					// Service encountered an error loading the AudioCacheMap.
					service.broadcastError();

					service.loading = false;
					service.loadingFile = "";
				}
			}
		}

	}

	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Replies for any file other than savingFile are ignored, so a stale SAVED cannot
				// end the current save.
				if(filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					// Cache has been saved so it is no longer saving
					service.saving = false;
					service.savingFile = "";

					// Cache has been saved so now load the pending file
					if(service.pendingFile != null && service.pendingFile.length() > 0) {
						// The pending file is loaded whether the save succeeded, was cancelled or
						// failed, so switching caches never stalls on a save outcome.
						service.loadCache(service.pendingFile);
						// loadCache already clears pendingFile when it starts the load, but it
						// returns early if that file is already loading, so it is cleared here as
						// well.
						service.pendingFile = "";
					}
				}
			} else if("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if(filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					// Saving has been cancelled so it is no longer saving
					service.saving = false;
					service.savingFile = "";

					// Saving is over so now load the pending file
					if(service.pendingFile != null && service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if(filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					// Saving failed so it is no longer saving
					service.saving = false;
					service.savingFile = "";

					// Saving is over so now load the pending file
					if(service.pendingFile != null && service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}

	}

	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				// Check if the file is known to the cache.
				if(uri != null && uri.length() > 0) {
					// Updates for uris the cache does not know, such as after a cache switch, are
					// dropped.
					if(service.cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						service.cache.setItemStatus(uri, CacheState.DOWNLOADING);

						service.broadcastDownloading(uri, path);
					}
				}
			}
			// This is a separate if, not else if; the actions differ, so at most one branch runs.
			if("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				// Check if the file is known to the cache.
				if(uri != null && uri.length() > 0) {
					if(service.cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// The cached flag is set before the status so listeners reacting to
						// DOWNLOADED see the item as cached.
						service.cache.setItemFlag(uri, true);

						service.cache.setItemStatus(uri, CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						service.broadcastDownloaded(uri, path, autoPlay);
					}
				}
			} else if("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				// Check if the file is known to the cache.
				if(uri != null && uri.length() > 0) {
					if(service.cache.hasItem(uri)) {
						service.cache.setItemStatus(uri, CacheState.CANCELLED);
					}
				}
			} else if("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				// Check if the file is known to the cache.
				if(uri != null && uri.length() > 0) {
					if(service.cache.hasItem(uri)) {
						service.cache.setItemStatus(uri, CacheState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(errorMessage != null && errorMessage.length() > 0) {
							service.broadcastErrorMessage(uri, errorMessage);
						} else {
							service.broadcastError();
						}
					}
				}
			}

		}

	}

}
