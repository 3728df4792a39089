/*
 * Holds one snapshot of server statistics as immutable values, read through getters. Callers
 * compare against empty() by reference, so a new instance built with the same zero values is not
 * treated as missing statistics.
 */
package com.Torvevio.Tamer.Hossni;

/**
 * A SHOUTcast server's statistics (its /7.html page), in that page's order.
 */
final class StreamInfo2
{
    private static final StreamInfo2 EMPTY = new StreamInfo2(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String streamTitle;

    /**
     * Arguments come in the page's field order, listeners first; a swapped pair still compiles,
     * since the six counts are all ints.
     */
    StreamInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The shared "no statistics" result; the handlers recognise it by identity. */
    static StreamInfo2 empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** Nonzero means the stream is online. */
    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
