/*
 * Broadcast receiver holding an Audio71711 reference whose onReceive takes no action on any
 * intent.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71711AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio71711 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to do here.
	}
}
