/*
 * Connects Audio68052 to the playback service and reconciles the two playlists once bound.
 * onServiceConnected stores the service and refreshes the playback UI. It then either hands the
 * activity's playlist to a service whose playlist is empty, or, when both match, adopts the
 * service's instance in the activity and its adapter. Any selection deferred until connection is
 * applied afterwards, and the indicators are refreshed last.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio68052 activity;

    PlaybackServiceConnection(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((LocalBinder) iBinder).getService();
        this.activity.serviceConnected = true;
        this.activity.updatePlaybackUi();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.refreshPausedState();
        }
        // A service already holding a different non-empty playlist keeps it; only the pending
        // selection and the indicators are handled then.
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setAutoResume(Audio68052.isAutoResume());
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                // Replacing the reference makes the activity and the adapter read the same object
                // the service holds.
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setAutoResume(Audio68052.isAutoResume());
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            if (this.activity.pendingSelectionSync) {
                this.activity.applyPendingSelection();
                // Cleared right after applying, so a later reconnection does not apply it again.
                this.activity.clearPendingSelection();
            }
        }
        this.activity.refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is reset; the audioService reference is kept.
        this.activity.serviceConnected = false;
    }
}
