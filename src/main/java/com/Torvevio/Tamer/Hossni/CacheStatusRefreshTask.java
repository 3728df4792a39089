/*
 * Reconciles each playlist row's cache entry with the network state and the audio service on a
 * background thread, then redraws the list only if some entry changed. doInBackground reads the
 * activity's playlist, services and isTrackCached, updates entries through the cache service and
 * returns a Boolean. onPostExecute then calls notifyDataSetChanged on the list adapter. The
 * activity field must be set before execute, since doInBackground dereferences it first.
 */
package com.Torvevio.Tamer.Hossni;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusRefreshTask extends AsyncTask {

    /**
     * Set by the creator before execute; if it is left null, doInBackground throws
     * NullPointerException at once.
     */
    Audio68055 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean listChanged = false;

        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean online = NetworkState.isOnline();
            boolean wifi = NetworkState.isWifi();

            if (this.activity.audioService != null) {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                boolean sameList = this.activity.playlist.matches(servicePlaylist);
                // When the activity's list is not the service's list, currentItem is the
                // placeholder from AudioItem.emptyItem() instead of the service's track.
                AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                int count = this.activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per row, so a cancelled task stops between rows
                    // and returns whatever it found so far.
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getLocation();
                        boolean isCurrent = AudioItem.isSame(item, currentItem);
                        if (this.activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A flag is cleared unless the device is online and the file is still
                            // cached.
                            if (cacheItem.isCached() && !(online && this.activity.isTrackCached(url))) {
                                this.activity.audioCacheService.setItemFlag(url, false);
                                listChanged = true;
                            }
                            CacheState state = cacheItem.getState();
                            // On Wi-Fi, a queued row whose item is cacheable and not local starts
                            // a download; this does not set listChanged.
                            if (wifi && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.activity.audioCacheService.download(item.getLocation(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A row still marked playing or streaming that is not the
                                // service's current track is reset to STOPPED.
                                if (!sameList || !isCurrent) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The current row's status is written even without an existing cache
                        // entry, and listChanged is set each time, so every run asks for a redraw
                        // while the service plays or pauses.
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
                // Without a bound audio service only the cached-flag pass runs; no statuses or
                // downloads change.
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
                            if (cacheItem.isCached() && !(online && this.activity.isTrackCached(url))) {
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
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean listChanged = (Boolean) result;
        // The Boolean result is unboxed here; the adapter is notified only when the task was not
        // cancelled and something changed.
        if (!this.isCancelled() && listChanged) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
