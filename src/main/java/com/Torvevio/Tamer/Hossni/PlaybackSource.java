/*
 * Declares STREAM as the only playback source constant.
 */
package com.Torvevio.Tamer.Hossni;

public enum PlaybackSource {
    STREAM
}
