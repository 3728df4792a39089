/*
 * Connects the activity to its audio cache service. On connect it stores the service, marks it
 * bound, asks it for the activity's cache file and refreshes the cache status. On disconnect it
 * clears both fields.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
	final Audio68050 audioActivity;

	CacheServiceConnection(Audio68050 audio) {
		audioActivity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// This cast only succeeds for a same-process service whose binder is a LocalBinder. Any
		// other binder throws ClassCastException here.
		LocalBinder binder = (LocalBinder) service;
		audioActivity.audioCacheService = (AudioCacheService) binder.getService();

		audioActivity.cacheServiceBound = true;

		audioActivity.audioCacheService.requestCache("Audio68050_cache.dat");
		audioActivity.refreshCacheStatus();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audioActivity.cacheServiceBound = false;

		audioActivity.audioCacheService = null;
	}
}
