/*
 * Receives the ringtone service's success and error broadcasts for the list activity, which
 * registers it in onStart and unregisters it in onStop. Both recognised actions pass through
 * without changing anything.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the ringtone service.
 */

public class Audio68050SetRingtoneReceiver
        extends BroadcastReceiver
{
    final Audio68050 activity;

    public Audio68050SetRingtoneReceiver(Audio68050 activity)
    {
        super();
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // no action is taken for ringtone service broadcasts
        if ("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.Torvevio.Tamer.Hossni.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
