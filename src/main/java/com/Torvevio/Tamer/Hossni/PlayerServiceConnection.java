/*
 * Connects the activity to the playback service once binding completes. It stores the service,
 * marks it bound, refreshes the seek bar and reconciles the two playlists. Indicators are
 * refreshed last so they reflect the settled state.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection
{
	final Audio68050 audioActivity;

	PlayerServiceConnection(Audio68050 audio) {
		audioActivity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		LocalBinder binder = (LocalBinder) service;
		audioActivity.audioService = (AudioService) binder.getService();
		audioActivity.serviceBound = true;

		audioActivity.updateSeekBar();

		if (audioActivity.audioService.getState() == PlayerState.Paused) {
			audioActivity.startProgressIndicator();
		}

		if (audioActivity.playlist != null && audioActivity.audioService != null) {
			Playlist svcPlaylist = audioActivity.audioService.getPlaylist();

			// A non-empty service playlist that matches is taken over as the same instance, so the
			// activity, service and adapter share one object. A non-empty playlist that does not
			// match is left alone. A null or empty one is replaced by the activity's playlist.
			if (svcPlaylist != null && svcPlaylist.size() != 0) {
				if (audioActivity.playlist.matches(svcPlaylist)) {
					audioActivity.playlist = svcPlaylist;
					audioActivity.audioService.notifyPlaylistChanged();
					audioActivity.audioService.setAutoResume(Audio68050.isAutoResume());

					PlaylistAdapter adapter = (PlaylistAdapter) audioActivity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
			} else {
				audioActivity.audioService.setPlaylist(audioActivity.playlist);
				audioActivity.audioService.notifyPlaylistChanged();
				audioActivity.audioService.setAutoResume(Audio68050.isAutoResume());
			}

			// The list selection is restored once, after the playlists are settled. The flag is
			// then cleared so later reconnects skip this step.
			if (audioActivity.needsSelectionRestore) {
				audioActivity.updateListView(audioActivity.getListView());
				audioActivity.needsSelectionRestore = false;
			}
		}

		audioActivity.refreshIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag changes here. The audioService field keeps its reference.
		audioActivity.serviceBound = false;
	}
}
