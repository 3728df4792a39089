package com.Torvevio.Tamer.Hossni;

/**
 * Receives the stream statistics that InfoTextTask read.
 */
interface OnMetadataListener
{
    /**
     * Gets the whole StreamInfo2 result in a single call.
     */
    void onMetadataReceived(StreamInfo2 info);
}
