package com.Torvevio.Tamer.Hossni;

/**
 * Receives the tags that MetadataTask or FileInfoTask read.
 */
interface MetadataListener
{
    /**
     * Gets all tags of one read together, in a single MetadataInfo.
     */
    void onMetadataLoaded(MetadataInfo info);
}
