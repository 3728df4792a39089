/*
 * On bind, stores the player service, updates the seek bar, starts the blinking time if playback
 * is paused, then reconciles playlists. An empty service playlist takes the screen's list. A
 * matching one replaces the screen's list and the adapter's. A different one leaves both as they
 * are. Any held refresh then runs once, and the shuffle and repeat indicators are updated. On
 * disconnect, only the bound flag is cleared, and the service reference stays set.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerConnection implements ServiceConnection {

    final Audio71711 activity;

    PlayerConnection(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.service = (AudioService) ((LocalBinder) binder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        // A paused service starts the blinking time right after binding, as the receiver does.
        if (this.activity.service.getState() == PlayerState.Paused && this.activity.loadingIndicator != null) {
            this.activity.loadingIndicator.start();
        }
        if (this.activity.playlist != null && this.activity.service != null) {
            Playlist servicePlaylist = this.activity.service.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // The service gets the screen's list; notify and auto-resume follow only after the
                // list is set.
                this.activity.service.setPlaylist(this.activity.playlist);
                this.activity.service.notifyPlaylistChanged();
                this.activity.service.setAutoResume(Audio71711.isAutoResume());
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                // The screen adopts the service's own instance, so both work on one playlist
                // object.
                this.activity.playlist = servicePlaylist;
                this.activity.service.notifyPlaylistChanged();
                this.activity.service.setAutoResume(Audio71711.isAutoResume());
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // A refresh held back until connection is applied once, then cleared.
            if (this.activity.refreshPending) {
                this.activity.refreshList(this.activity.getListView());
                this.activity.refreshPending = false;
            }
        }
        // Runs whether or not a playlist was present, after the service reference is set.
        this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.serviceBound = false;
    }
}
