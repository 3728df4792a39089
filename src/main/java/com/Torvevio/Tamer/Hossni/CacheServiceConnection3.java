/*
 * Binds the activity to its audio cache service. On connect it stores the service, asks it for a
 * cache file whose name is fixed here, and refreshes the cache status; on disconnect it drops the
 * reference.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {

    final Audio68055 activity;

    CacheServiceConnection3(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        LocalBinder localBinder = (LocalBinder) binder;
        this.activity.audioCacheService = (AudioCacheService) localBinder.getService();
        this.activity.cacheServiceBound = true;

        // The request comes before the status refresh, so the refresh runs against a service that
        // has already been told which cache file to use.
        this.activity.audioCacheService.requestCache("Audio68055_cache.dat");
        this.activity.refreshCacheStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clears the flag and the service reference so nothing keeps using a lost service.
        this.activity.cacheServiceBound = false;

        this.activity.audioCacheService = null;
    }
}
