package com.Torvevio.Tamer.Hossni;

import android.content.Context;

// Playback preferences; nothing sets another source, so tracks stream.
final class PodcastPreferences {
    /**
     * Always STREAM, whatever the context.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.STREAM;
    }
}
