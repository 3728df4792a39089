/*
 * On connect it takes the service from the LocalBinder, marks the cache binding, requests the
 * cache file named below and refreshes the activity's cache status. On disconnect it clears the
 * bound flag and the activity's cache state.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio68052 activity;

    CacheServiceConnection2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.requestCache("Audio68052_cache.dat");
        this.activity.refreshCacheStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheServiceBound = false;
        this.activity.clearCacheState();
    }
}
