package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ringtone service results; neither success nor error changes the screen.
 */
public class Audio71711SetRingtoneReceiver extends BroadcastReceiver {
	final Audio71711 activity;
    /**
     * The activity is held, but no branch below uses it.
     */
    public Audio71711SetRingtoneReceiver(Audio71711 activity){
    	this.activity = activity;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
        // Only these two actions are checked. Neither one touches the activity, and any other
        // action is ignored too.
        String action = intent.getAction();
        if ("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No feedback is shown when the ringtone is set.
        } else if ("com.Torvevio.Tamer.Hossni.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here.
        }
    }
}
