/*
 * Handles the playlist manager's broadcasts for the list activity. A loaded or expanded playlist
 * is taken from the manager's static current-playlist slot, given the stored repeat and shuffle
 * modes, reconciled with the service, put into the list and shown on the indicators; a loaded one
 * is also saved again and the seek bar refreshed. A not-loaded answer starts an expansion, and an
 * ERROR_EXPANDING status hides the refresh spinner.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68055PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio68055 activity;
	
	public Audio68055PlaylistManagerReceiver(Audio68055 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        
        if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // syncService is decided before activity.playlist is replaced, so it compares the
            // service with the old playlist. Example: a service playing the previous copy of this
            // playlist matches and is handed the new one; a service playing another playlist is
            // left alone.
            boolean syncService = false;
            
            // The service gets the new playlist only if it has none or is
            // playing the activity's playlist.
            if (activity.audioService != null)
            {
                syncService = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist);
            }

            // Modes come from preferences, so stored choices override whatever the loaded file
            // held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio68055_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                
                activity.syncPlaylistToService(activity.playlist);

                activity.refreshListAdapter(activity.getListView());
                activity.refreshIndicators();
                
                // The loaded playlist, now carrying the stored modes, is written back through the
                // manager.
                activity.savePlaylist();

                if (syncService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.updateSeekBar();
                // A paused service gets the blinking time display back.
                if (activity.audioService != null && activity.isServicePlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    activity.startProgressIndicator();
            }
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // The playlist is rebuilt through expandPlaylist, which also shows the refresh
            // spinner.
            activity.expandPlaylist();
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean syncService = false;

            // The service gets the new playlist only if it has none or is
            // playing the activity's playlist.
            if (activity.audioService != null)
            {
                syncService = activity.audioService.getPlaylist() == null 
                    || activity.audioService.getPlaylist().matches(activity.playlist);
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio68055_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                
                activity.syncPlaylistToService(activity.playlist);

                activity.refreshListAdapter(activity.getListView());
                activity.refreshIndicators();
                
                if (syncService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            
            // The spinner is hidden even when the manager had no playlist.
            activity.hideRefreshProgress();
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.ERROR".equals(action))
        {
            PlaylistStatus status = null;
        	
            String statusString = intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
                // An unknown status name makes valueOf throw; only ERROR_EXPANDING changes
                // anything.
                status = PlaylistStatus.valueOf(statusString);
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
