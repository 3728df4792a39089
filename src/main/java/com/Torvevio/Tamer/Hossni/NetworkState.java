/*
 * Answers from the active network of the application context saved by init. Before init runs, both
 * checks return false.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether on wifi. Set up by AudioCacheService.onCreate.
 */
final class NetworkState {
	private static Context context;

	static void init(Context c) {
		// Keeping the application context means the static field does not hold an Activity alive.
		context = c.getApplicationContext();
	}

	static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		// Connected on any type other than wifi, isOnline is true while isWifi is false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		return context != null ? ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() : null;
	}
}
