/*
 * Mirrors AudioService broadcasts into the Audio68052 screen, but only while that screen's
 * playlist is active. A STATE_CHANGED intent picks a set of screen updates from its state name and
 * then redraws the list rows. Any other action delivered here is treated as an error report, and
 * its message replaces the track title. The receiver keeps no state beyond the activity it calls
 * into.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Follows AudioService's state broadcasts while it plays this activity's playlist: buttons, title,
 * seek bar and the paused blink.
 */
public class Audio68052AudioServiceReceiver extends BroadcastReceiver
{
    final Audio68052 activity;

    public Audio68052AudioServiceReceiver(Audio68052 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts that arrive while another playlist is shown are dropped, so they cannot
        // overwrite this screen.
        if (!activity.isPlaylistActive())
            return;
        if ("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED".equals(intent.getAction()))
        {
            // The extra holds PlayerState.name() as written by AudioService.setState, so valueOf
            // maps it back to the constant.
            switch (PlayerState.valueOf(intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.STATE")))
            {
                case Preparing:
                    // Preparing is broadcast after the service has set its current item, so the
                    // now-playing text already names the new track.
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    activity.finishProgress();
                    activity.resetSeekBar();
                    break;
                case Playing:
                    activity.updatePlaybackUi();
                    activity.finishProgress();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.refreshPausedState();
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.finishProgress();
                    // Blanking the title here is why the service sends ERROR after Stopped.
                    activity.setTrackTitle("");
                    break;
            }
            // The rows show the playing mark from the playlist's state.
            ((BaseAdapter)activity.getListAdapter()).notifyDataSetChanged();
        }
        else
        {
            // ERROR comes after STATE_CHANGED(Stopped), so the message stays in the title.
            activity.setTrackTitle(intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.ERROR_MESSAGE"));
        }
    }
}
