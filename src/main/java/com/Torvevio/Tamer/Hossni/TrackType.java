package com.Torvevio.Tamer.Hossni;

/**
 * Kind of a track, read by name from the screens' track_types arrays: a file bundled in the
 * assets, an audio file at a URL (downloadable) or a live stream URL.
 */
public enum TrackType {
    /**
     * Names are read from the track_types arrays, so renaming a constant breaks reading those
     * entries.
     */
    ASSET, REMOTE_FILE, LIVE_STREAM;

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    boolean isLocal() {
        return this == ASSET;
    }
}
