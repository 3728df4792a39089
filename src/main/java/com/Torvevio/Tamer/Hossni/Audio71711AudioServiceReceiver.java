/*
 * Turns playback broadcasts from the audio service into updates of an Audio71711 activity's seek
 * bar, time labels, title, play and pause buttons and rows. The activity creates and registers it
 * in onStart for state, position, now-playing text, track and error actions, and unregisters it in
 * onStop. Every event is dropped unless the service holds the activity's own playlist, and all
 * changes go through the activity's package-private fields and methods.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio71711AudioServiceReceiver extends BroadcastReceiver {

    final Audio71711 activity;

    public Audio71711AudioServiceReceiver(Audio71711 audioActivity)
	{
      activity = audioActivity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Events while no service is bound, or while it holds another playlist, are ignored.
        if (activity.isPlayingPlaylist()) {
            if ("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.STATE");
                // The state arrives as the name of a PlayerState constant.
                switch (PlayerState.valueOf(stateName)) {
                // Stopped resets the bar and time, shows Play, stops the loading indicator and
                // blanks a real title, while the no_track placeholder stays.
                case Stopped:
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    if ((activity.loadingIndicator != null) && (activity.timeCurrent != null)) {
                        activity.loadingIndicator.stop();
            	        // Make sure the current time shows again.
		                activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
    	            if ((activity.statusText != null) &&
    	            	!activity.statusText.equals( activity.getString(R.string.no_track)) ) {
    	            	activity.setTrackTitle("");
    	            }
                    break;
                // Preparing shows the new title and Pause before playback starts, and resets the
                // bar and time to zero.
                case Preparing:
                    if (activity.service != null) {
                        activity.setTrackTitle(activity.service.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if ((activity.loadingIndicator != null) && (activity.timeCurrent != null)) {
                        activity.loadingIndicator.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    // Reset the seek bar and the current time.
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                	// updateSeekBar reads duration and position and schedules the periodic
                	// updater.
                	activity.updateSeekBar();
                	activity.updatePlayPauseButtons(true);
                    if ((activity.loadingIndicator != null) && (activity.timeCurrent != null)) {
                        activity.loadingIndicator.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                	// Paused shows Play and starts the loading indicator.
                	activity.updatePlayPauseButtons(false);
                    if (activity.loadingIndicator != null) {
   	                    activity.loadingIndicator.start();
                    }
                	break;
                default:
                    break;
                }
					  // Rows are redrawn after every state change so they show the new state.
					  BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					  if (adapter != null) {
						  adapter.notifyDataSetChanged();
					  }
            } else if ("com.Torvevio.Tamer.Hossni.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar has not been looked up yet.
                if (activity.seekBar != null) {
            	    int seekPosition = intent.getIntExtra("com.Torvevio.Tamer.Hossni.extra.SEEK_POSITION", 0);
            	    activity.seekBar.setProgress(seekPosition);
	                activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Torvevio.Tamer.Hossni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText =
                    intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder.
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = activity.getString(R.string.no_track);
                } else if ((activity.service != null) && (activity.service.getState() == PlayerState.Stopped)) {
    	            // Clear the text when playback is stopped and a real title was showing.
    	            if ((activity.statusText != null) &&
    	                !activity.statusText.equals( activity.getString(R.string.no_track)) ) {
    	            	trackText = "";
    	            }
                }
			    activity.setTrackTitle(trackText);                	
            } else if ("com.Torvevio.Tamer.Hossni.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.Torvevio.Tamer.Hossni.broadcast.ERROR".equals(action)) {
                String error =
                    intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
