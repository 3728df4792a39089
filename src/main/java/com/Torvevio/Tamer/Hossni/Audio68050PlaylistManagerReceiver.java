/*
 * Applies the playlist manager's results to the list activity, which registers this receiver in
 * onStart. On a load or an expansion, it takes the manager's static current playlist as the
 * activity's playlist and reapplies the stored repeat and shuffle modes. It then syncs the
 * playlist with the audio service and redraws the list and indicators. A failed load triggers an
 * expansion, and an expansion error only removes the refresh spinner.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the playlist manager service.
 */

public class Audio68050PlaylistManagerReceiver
        extends BroadcastReceiver
{
    final Audio68050 activity;

    public Audio68050PlaylistManagerReceiver(Audio68050 activity)
    {
        super();
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();

        if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        	// Decided before the playlist field is replaced, so it compares the service's playlist
        	// with the old one. A service with no playlist also counts and gets the new one.
        	boolean syncService = false;

        	if (activity.audioService != null)
            	syncService = activity.audioService.getPlaylist() == null ||
            	                   activity.audioService.getPlaylist().matches(activity.playlist);

            // Modes come from preferences, not from the loaded playlist, so the user's latest
            // choice overrides whatever the file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio68050_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // A freshly loaded playlist is handed back to the manager to be saved again.
                activity.savePlaylist();
                if (syncService)
                {
                    // syncService is true only when audioService was non-null, so this call
                    // does not risk a null service.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.updateSeekBar();
                // If the service is paused on this playlist, the ticker starts blinking the time
                // again after the redraw.
                if (activity.audioService != null)
                {
                    if (activity.isPlayingPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused)
                    {
                        if (activity.progressTicker != null)
                            activity.progressTicker.start();
                    }
                }
            }
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// With no usable saved file, the playlist is expanded from resources instead, and that
        	// request also asks for the result to be saved.
        	activity.expandPlaylist();
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        	boolean syncService = false;

        	if (activity.audioService != null)
            	syncService = activity.audioService.getPlaylist() == null ||
            	                   activity.audioService.getPlaylist().matches(activity.playlist);
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio68050_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (syncService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // The spinner is removed even when the manager had no playlist to hand over.
            activity.hideRefreshProgress();
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        	// nothing to do once the playlist is saved
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	String statusString = intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS");

        	if (statusString != null)
        	{
        		// valueOf throws on a status name that is not a PlaylistStatus constant. Only
        		// ERROR_EXPANDING has an effect.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status)
                {
                case ERROR_EXPANDING:
                	activity.hideRefreshProgress();
                	break;

                default:
                    break;
                }
        	}
        }
    }
}
