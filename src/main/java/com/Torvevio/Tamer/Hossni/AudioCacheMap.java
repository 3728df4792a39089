/*
 * Holds per-uri CacheItem records in a HashMap guarded by the instance lock, and notifies an
 * optional listener whenever an item's status is set. Reads never add entries: a missing uri
 * yields CacheItem.empty(). writeToParcel and CREATOR must stay in step, writing and reading the
 * same five fields per entry in the same order, because AudioCacheLoader and AudioCacheSaver store
 * the map as raw parcel bytes.
 */
package com.Torvevio.Tamer.Hossni;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache items keyed by track uri. Setters create an absent entry. Parcelled to and from the
 * cache file; the listener is not parcelled.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * the folder the files are downloaded to, set by AudioCacheService.onCreate
	 */
	static String cacheDir;

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Not synchronized itself; callers are the synchronized setters, or CREATOR working on a map
	 * no other thread holds yet.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if(item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return cacheDir;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public synchronized void setItemState(String uri, int progress, CacheState status) {
		entry(uri).progress = progress;
		// The nested synchronized call re-enters the same lock, so progress and status change
		// under one hold, and the listener runs while the lock is still held.
		setItemStatus(uri, status);
	}

	@Override
	public synchronized void setItemStatus(String uri, CacheState status) {
		entry(uri).state = status;
		if(listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public synchronized void setItemPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public synchronized void setItemFlag(String uri, boolean value) {
		entry(uri).cached = value;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public synchronized String getItemUri(String filePath) {
		// A linear scan over all entries; the first match in HashMap order wins if several share a
		// path, and "" means none matched.
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			if(e.getValue().path.equals(filePath)) {
				return e.getKey();
			}
		}
		return "";
	}

	@Override
	public String createFilePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return cacheDir + "/" + Integer.toHexString(uri.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The count goes first so CREATOR knows how many entries follow.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			// State is stored by name, not ordinal, so reading depends on the enum constant names
			// staying the same.
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the stored count; a count of zero gives an empty map.
			for(int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
