package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the playlist the manager loaded or expanded; a playlist that could not be loaded is
 * expanded from the resource arrays.
 */
public class Audio68052PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio68052 activity;

    public Audio68052PlaylistManagerReceiver(Audio68052 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Nothing else runs for this action, and the view keeps its current playlist.
        if ("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
        {
            activity.expandPlaylist();
            return;
        }
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the result is in the manager's static slot.
        Playlist playlist = Audio68052_PlaylistManager.getCurrentPlaylist();
        // A null slot leaves the activity's playlist and list untouched.
        if (playlist != null)
        {
            // With audioService null, the loaded playlist always gets the stored modes.
            if (activity.audioService != null && playlist.matches(activity.audioService.getPlaylist()))
            {
                // The service already plays this playlist: both keep sharing its instance.
                playlist = activity.audioService.getPlaylist();
            }
            else
            {
                // The user's stored modes override the ones in the file.
                playlist.setRepeatMode(activity.getRepeatMode());
                playlist.setPlaylistMode(activity.getPlaylistMode());
            }
            // Assigned first so the refreshes below see the new playlist.
            activity.playlist = playlist;
            activity.refreshListAdapter();
            activity.updatePlaybackUi();
            // The paused state is applied last, after updatePlaybackUi.
            if (activity.audioService != null && activity.audioService.isPaused())
                activity.refreshPausedState();
        }
    }
}
