/*
 * Reads one source's tags with MediaMetadataRetriever on a worker thread and hands them to the
 * listener on the main thread. A null path or any failure gives the shared empty MetadataInfo, and
 * cancelling drops the listener so nothing is delivered.
 */
package com.Torvevio.Tamer.Hossni;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Extracts audio metadata from a file path or URL, as MetadataTask does from an asset.
 */
public final class FileInfoTask extends AsyncTask<String, Void, MetadataInfo> implements AsyncMediaTask
{
    private MetadataListener listener;

    public FileInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final MetadataInfo doInBackground(String... path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        if (path[0] != null) {
            try {
                // A value with a URI scheme is read over the network, a plain path as a file.
                mmr.setDataSource(path[0]);

                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // A missing artist tag falls back to the album artist; both may still be null.
                if (artist == null) {
                    artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                return new MetadataInfoBuilder().title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(artist).album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (RuntimeException e) {
                // A source that cannot be opened throws a RuntimeException here, which ends in the
                // empty result below.
                e.printStackTrace();
            } finally {
                // Released on every path, whether tags were read or not.
                try { mmr.release(); } catch (IOException e) { }
            }
        }
        return MetadataInfo.empty();
    }

    @Override
    protected final void onPostExecute(MetadataInfo result) {
        // A listener cleared by onCancelled gets nothing.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
