/*
 * Reconciles each playlist entry's cache record with network state and the playback service off
 * the UI thread, then redraws the list if anything changed. doInBackground walks the items by
 * index, clears cached flags that no longer hold, starts downloads for queued records and stamps
 * the service's current item with its live state, and it returns whether any record was updated.
 * The activity field must be assigned before execute, since both phases dereference it.
 */
package com.Torvevio.Tamer.Hossni;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    Audio68050 activity;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean listChanged = false;
        // With no playlist or no cache service nothing is checked and false is returned.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean connected = NetworkState.isOnline();
            boolean cachingAllowed = NetworkState.isWifi();
            if (this.activity.audioService != null) {
                // When the playlists differ, currentItem is AudioItem.emptyItem(), and the
                // samePlaylist checks below keep every entry from being stamped as current.
                boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                int size = this.activity.playlist.size();
                // isCancelled is checked before each item, so a cancel ends the walk and returns
                // the changes found so far.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getLocation();
                        boolean isCurrent = AudioItem.isSame(item, currentItem);
                        if (this.activity.audioCacheService.hasItem(id)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                // A cached flag is kept only when connected and the cached file
                                // exists; when offline every flag is cleared.
                                boolean isProtected = connected && this.activity.isCached(id);
                                if (!isProtected) {
                                    this.activity.audioCacheService.setItemFlag(id, false);
                                    listChanged = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // Downloads start only while cachingAllowed is true, and only for
                            // cacheable items whose track type is not local; they do not set
                            // listChanged.
                            if (cachingAllowed && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.activity.audioCacheService.download(item.getLocation(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setItemStatus(id, CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // This runs whether or not hasItem found a record; when the service is
                        // neither playing nor paused, the current item's status is left unchanged.
                        if (samePlaylist && isCurrent) {
                            if (!this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(id, CacheState.PAUSED);
                                    listChanged = true;
                                }
                            } else if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setItemStatus(id, CacheState.STREAMING);
                                listChanged = true;
                            } else {
                                this.activity.audioCacheService.setItemStatus(id, CacheState.PLAYING);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service only the cached-flag check runs.
                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getLocation();
                        if (this.activity.audioCacheService.hasItem(id)) {
                            if (this.activity.audioCacheService.getItem(id).isCached()) {
                                boolean isProtected = connected && this.activity.isCached(id);
                                if (!isProtected) {
                                    this.activity.audioCacheService.setItemFlag(id, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(listChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean listChanged = (Boolean) result;
        // Runs on the UI thread; a cancelled task or an unchanged list skips notifyDataSetChanged.
        if (!isCancelled()) {
            if (listChanged.booleanValue()) {
                BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
