/*
 * Receives the set-ringtone service's result broadcasts for Audio68055, which registers it in
 * onStart for the RINGTONE_SET and ERROR actions and unregisters it in onStop; onReceive tells the
 * two apart by action.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68055SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio68055 activity;
	
	public Audio68055SetRingtoneReceiver(Audio68055 activity) {
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.Torvevio.Tamer.Hossni.SetRingtoneService.ERROR".equals(action))
        {
        }
        
    }
}
