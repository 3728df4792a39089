/*
 * Applies playlist manager broadcasts to an Audio71711 activity. A loaded or expanded playlist is
 * taken from Audio71711_PlaylistManager's static slot, given the stored repeat and shuffle modes,
 * synced into the service and shown; a loaded one is also saved again. A not-loaded result starts
 * an expansion, and the action bar progress ends on expansion or on an expansion error.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71711PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio71711 activity;
    public Audio71711PlaylistManagerReceiver(Audio71711 activity){
    	this.activity = activity;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before activity.playlist is replaced: the service follows the new list only
        	// if it had none or held one matching the old list.
        	boolean syncService = (activity.service != null) &&
        			((activity.service.getPlaylist() == null) || activity.service.getPlaylist().matches(activity.playlist));
        	RepeatMode audioListRepeatMode = activity.getRepeatMode();
        	PlaylistMode playlistMode = activity.getPlaylistMode();
        	Playlist audioList = Audio71711_PlaylistManager.getCurrentPlaylist();
        	if (audioList != null) {
        		activity.playlist = audioList;
        		// The modes read from preferences above are applied to the new list.
        		activity.playlist.setRepeatMode(audioListRepeatMode);
        		activity.playlist.setPlaylistMode(playlistMode);
        		activity.syncServicePlaylist(activity.playlist);
        		activity.refreshList(activity.getListView());
        	    activity.updateShuffleIndicator(activity.getPlaylistMode());
        	    activity.updateRepeatIndicator(activity.getRepeatMode());
                // The loaded list is saved back through the manager.
                activity.savePlaylist();
        	    // Hands the list to the service again when the check above allowed it.
        	    if (syncService) {
        	        activity.service.setPlaylist(activity.playlist);
        	        activity.service.notifyPlaylistChanged();
        	    }
        	    activity.updateSeekBar();
            	// A paused service on this playlist starts the loading indicator, as the state
            	// receiver does on Paused.
            	if ((activity.service != null) && activity.isPlayingPlaylist() &&
            		(activity.service.getState() == PlayerState.Paused)) {
                  if (activity.loadingIndicator != null) {
    	            activity.loadingIndicator.start();
                  }
            	}
        	}
        } else if ("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be used, so the list is expanded from resources instead.
            activity.expandPlaylist();
        } else if ("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// Nothing to do once the playlist has been saved.
        } else if ("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	// Same order as the loaded case: the check uses the old list before it is replaced,
        	// and no save follows here.
        	boolean syncService = (activity.service != null) &&
        			((activity.service.getPlaylist() == null) || activity.service.getPlaylist().matches(activity.playlist));
        	RepeatMode audioListRepeatMode = activity.getRepeatMode();
        	PlaylistMode playlistMode = activity.getPlaylistMode();
        	Playlist audioList = Audio71711_PlaylistManager.getCurrentPlaylist();
        	if (audioList != null) {
        		activity.playlist = audioList;
        		activity.playlist.setRepeatMode(audioListRepeatMode);
        		activity.playlist.setPlaylistMode(playlistMode);
        		activity.syncServicePlaylist(activity.playlist);
        		activity.refreshList(activity.getListView());
        	    activity.updateShuffleIndicator(activity.getPlaylistMode());
        	    activity.updateRepeatIndicator(activity.getRepeatMode());
        	    if (syncService) {
        	        activity.service.setPlaylist(activity.playlist);
        	        activity.service.notifyPlaylistChanged();
        	    }
        	}
            // Progress ends whether or not a playlist came back.
            activity.hideProgress();
        } else if ("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // Only an expansion error ends the progress indicator; other statuses are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideProgress();
                    break;
                default:
                    break;
                }
            }            
        }
    }
}
