/*
 * A broadcast receiver type whose activity field, unlike the other receivers', is set by
 * assignment rather than by a constructor.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Never registered, and onReceive does nothing.
 */
public class Audio68055AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio68055 activity;
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
