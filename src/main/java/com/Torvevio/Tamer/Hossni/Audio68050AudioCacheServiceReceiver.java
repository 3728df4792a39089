/*
 * Broadcast receiver that holds an activity reference; receiving an intent has no effect.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68050AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio68050 activity;

	public void onReceive(Context context, Intent intent)
	{
	}
}
