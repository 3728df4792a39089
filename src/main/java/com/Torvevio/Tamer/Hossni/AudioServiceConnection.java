/*
 * Connects the player activity to its bound audio service. On connect it stores the service and
 * sets the bound flag, syncs the seek bar and progress indicator, reconciles the activity's
 * playlist with the service's, and refreshes the indicators. On disconnect it only clears the
 * bound flag.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final Audio68055 activity;

    AudioServiceConnection(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a LocalBinder, otherwise this cast throws ClassCastException.
        LocalBinder localBinder = (LocalBinder) binder;
        this.activity.audioService = (AudioService) localBinder.getService();
        this.activity.serviceBound = true;

        this.activity.updateSeekBar();

        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.startProgressIndicator();
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A non-empty service playlist wins only when it matches the activity's list, and the
            // activity then adopts the service's object; a non-matching one is left alone. A null
            // or empty service playlist instead receives the activity's list.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.activity.playlist.matches(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.notifyPlaylistChanged();
                    this.activity.audioService.setAutoResume(Audio68055.isAutoResume());
                    PlaylistAdapter listAdapter =
                            (PlaylistAdapter) this.activity.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setAutoResume(Audio68055.isAutoResume());
            }

            // The list view is refreshed, and the one-shot flag cleared, only when a refresh was
            // asked for.
            if (this.activity.needsListRefresh) {
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.needsListRefresh = false;
            }
        }

        this.activity.refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The audioService reference is kept; only the flag tells other code that the binding is
        // gone.
        this.activity.serviceBound = false;
    }
}
