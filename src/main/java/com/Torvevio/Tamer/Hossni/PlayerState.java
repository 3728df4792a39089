/*
 * Playback states a Playlist holds; it starts at Stopped.
 */
package com.Torvevio.Tamer.Hossni;

public enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
