/*
 * On connect, it takes the cache service from the local binder, marks it bound, requests this
 * screen's cache file and refreshes the rows. On disconnect, it clears both the flag and the
 * reference.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service, requests this screen's cache file and refreshes the rows' cache state.
 */
final class CacheConnection implements ServiceConnection {

    final Audio71711 activity;

    CacheConnection(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.cacheService = (AudioCacheService) ((LocalBinder) binder).getService();
        this.activity.cacheServiceBound = true;
        // The file name is fixed, so every binding of this screen requests the same cache file.
        this.activity.cacheService.requestCache("Audio71711_cache.dat");
        this.activity.refreshCacheStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.cacheServiceBound = false;
        this.activity.cacheService = null;
    }
}
