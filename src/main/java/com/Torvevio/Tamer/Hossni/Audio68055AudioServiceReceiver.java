/*
 * Turns the audio service's broadcasts into updates of the activity's controls, ignoring all of
 * them unless the service holds a playlist matching the activity's. State changes set the title,
 * play and pause buttons, blink indicator and seek bar per PlayerState, then redraw the list rows.
 * Position broadcasts move the seek bar and time text, and now-playing and error broadcasts set
 * the title. It reaches into the activity's package-visible fields and is registered in onStart
 * and unregistered in onStop.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68055AudioServiceReceiver extends BroadcastReceiver
{
	final Audio68055 activity;
	
	public Audio68055AudioServiceReceiver(Audio68055 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        
        // We accept only service updates that pertain to the playlist the
        // activity is using.
        if (activity.isServicePlayingPlaylist())
        {
        	BaseAdapter listAdapter;
            
        	if ("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED".equals(action))
            {
        		String state = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.STATE");
                // A missing or unknown STATE extra makes valueOf throw.
                switch (PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        // Preparing already shows pause and zeroes the time, before any audio
                        // plays.
                        activity.updatePlayPauseButtons(true);
                        activity.finishProgress();
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.finishProgress();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // While paused the time display blinks.
                        activity.startProgressIndicator();
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.finishProgress();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
	                        activity.setTrackTitle("");
                        }
                        break;
                    default:
                    	break;
                }
                // Force list to update
                listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.Torvevio.Tamer.Hossni.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // String identifies track
                String nowPlaying = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: with the service stopped and the title
                // showing a track name, a non-empty now-playing text is replaced by a blank; if
                // the title already shows no_track, the text is shown as sent.
                if (nowPlaying == null || nowPlaying.length() == 0)
                { 
                	nowPlaying = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
                {
                	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                	{
                		nowPlaying = ""; // set blank for "Stopped" status
                	}
                }
                activity.setTrackTitle(nowPlaying);
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Torvevio.Tamer.Hossni.broadcast.ERROR".equals(action))
            {
        		String message = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.ERROR_MESSAGE");
                // A null message leaves the title alone.
                if (message != null)
                	activity.setTrackTitle(message);
            }
        }

	}
}
