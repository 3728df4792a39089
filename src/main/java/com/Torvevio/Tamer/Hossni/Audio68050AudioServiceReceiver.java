/*
 * Turns the audio service's broadcasts into UI updates on the list activity, which registers this
 * receiver in onStart and unregisters it in onStop. Every broadcast is ignored unless the service
 * is playing the activity's own playlist. State changes reset or refresh the seek bar, time text,
 * play and pause buttons, blinking ticker and title, then redraw the rows. Position changes move
 * the seek bar, while text changes and errors replace the title.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Handles broadcasts from the audio service.
 */

public class Audio68050AudioServiceReceiver
        extends BroadcastReceiver
{
    final Audio68050 activity;

    public Audio68050AudioServiceReceiver(Audio68050 activity)
    {
        super();
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();

        if (activity.isPlayingPlaylist())   // this is playlist associated with activity
        {
            if ("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateString = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.STATE");

                // valueOf throws if the STATE extra is missing or names no PlayerState constant.
                PlayerState state = PlayerState.valueOf(stateString);

                switch (state)
                {
                case Stopped:
                    // onStop sets the seek bar reference to null, so it is looked up again here
                    // before being reset to 0.
                    if (activity.seekBar == null)
                    	activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    if (activity.seekBar != null)
                    {
                    	activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null && activity.timeCurrentView != null)
                    {
                    	activity.progressTicker.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // After a stop the title is cleared, unless it already shows the no-track
                    // text.
                    if (activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (activity.audioService != null)
	                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    // Preparing already shows pause, because true is passed just as for playing.
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTicker != null && activity.timeCurrentView != null)
                    {
                    	activity.progressTicker.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null)
                    	activity.seekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    break;

                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTicker != null && activity.timeCurrentView != null)
                    {
                    	activity.progressTicker.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Pausing starts the ticker, which blinks the current time. Stopped, preparing and
                // playing stop it and make the time visible again.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null)
                        activity.progressTicker.start();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change, including unlisted states, so the
                // current row follows the new state.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();

                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.POSITION_CHANGED".equals(action))
            {
            	// Position updates are dropped while no seek bar is cached, for example after
            	// onStop.
            	if (activity.seekBar != null)
            	{
                    int position = intent.getIntExtra("com.Torvevio.Tamer.Hossni.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	String text = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                	text = activity.getString(R.string.no_track);
                else
                {
                    // A non-empty text arriving while stopped becomes an empty title, unless the
                    // title already shows the no-track text.
                    if ((activity.audioService != null &&
                         activity.audioService.getState() == PlayerState.Stopped) &&
                        (activity.statusText != null &&
                         !activity.statusText.equals(activity.getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
            	activity.setTrackTitle(text);
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.TRACK_CHANGED".equals(action))
            {
            	// nothing to do when the track changes
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.ERROR".equals(action))
            {
            	String errorMessage = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                	activity.setTrackTitle(errorMessage);
            }
        }
    }
}
