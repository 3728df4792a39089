/*
 * Repeat rules: ONE_TRACK replays when a track ends, ALL_TRACKS wraps at both ends.
 */
package com.Torvevio.Tamer.Hossni;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
