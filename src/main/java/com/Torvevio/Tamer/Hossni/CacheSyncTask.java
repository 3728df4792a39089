/*
 * Works for the Audio68052 activity, reading its playlist, audioService, audioCacheService and
 * isCached. Entries are updated through the cache service off the UI thread, and onPostExecute,
 * back on the UI thread, notifies the adapter. The activity field has to be assigned before
 * execute.
 */
package com.Torvevio.Tamer.Hossni;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the playlist's items against the audio cache on a background thread and reports
 * whether any row's cache state changed, so the list is redrawn only when needed.
 */
final class CacheSyncTask extends AsyncTask {

    /**
     * If this is null, doInBackground throws NullPointerException on its first read.
     */
    Audio68052 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean listChanged = false;

        // With no playlist or no bound cache service there is nothing to reconcile, and the
        // task returns false.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean online = NetworkState.isOnline();
            boolean wifi = NetworkState.isWifi();

            // With a bound audio service the loop also fixes row statuses and starts queued
            // downloads; without one, only the cached flags are cleared.
            if (this.activity.audioService != null) {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                boolean sameList = this.activity.playlist.matches(servicePlaylist);
                // For a different list, the placeholder from AudioItem.emptyItem() stands in for
                // the current track.
                AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                int count = this.activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked per row, so cancellation takes effect between rows and the partial
                    // result is returned.
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getLocation();
                        boolean isCurrent = AudioItem.isSame(item, currentItem);
                        if (this.activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A flag is cleared unless the device is online and the item's file is still
                            // cached, so flags do not survive going offline.
                            if (cacheItem.isCached() && !(online && this.activity.isCached(url))) {
                                this.activity.audioCacheService.setItemFlag(url, false);
                                listChanged = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Example: on Wi-Fi a QUEUED row whose item is cacheable and not local
                            // starts a download; listChanged is not set for this.
                            if (wifi && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.activity.audioCacheService.download(item.getLocation(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A PLAYING or STREAMING row that is not the current track of this
                                // same list goes back to STOPPED, so after the pass only the
                                // current row keeps a live status.
                                if (!sameList || !isCurrent) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // This runs whether or not the row had a cache entry, and it sets
                        // listChanged each time, so any playing or paused track forces a redraw on
                        // every run.
                        if (sameList && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                    listChanged = true;
                                } else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                    listChanged = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Only the cached-flag rule applies here, row by row, with the same cancellation
                // check.
                int count = this.activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getLocation();
                        if (this.activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.isCached() && !(online && this.activity.isCached(url))) {
                                this.activity.audioCacheService.setItemFlag(url, false);
                                listChanged = true;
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
        // Nothing to do on cancel
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean listChanged = (Boolean) result;
        // The result is unboxed here; a cancelled task or a false result leaves the list
        // untouched.
        if (!this.isCancelled() && listChanged) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
