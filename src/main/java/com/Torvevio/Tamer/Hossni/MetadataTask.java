/*
 * Reads title, artist, album, year, duration and genre from an asset's audio on a background
 * thread and passes them to a listener. doInBackground builds the result, or falls back to the
 * empty result on failure. onPostExecute hands the result over unless the task was cancelled, and
 * onCancelled drops the listener.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Extracts audio metadata from an asset file.
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, MetadataInfo> implements AsyncMediaTask
{
    private MetadataListener listener;

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final MetadataInfo doInBackground(AssetFileDescriptor... fd) {
        // Only the first descriptor is read. A null descriptor skips extraction and yields the
        // empty result.
        if (fd[0] != null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = fd[0];
                // Offset and length limit reading to this asset's span, since an asset descriptor
                // can point into a larger file.
                mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // When there is no artist tag, the album artist is used instead.
                if (artist == null) {
                    artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return new MetadataInfoBuilder().title(title).artist(artist)
                        .album(album).year(year)
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException iae) {
                // Failures are only printed, after which control falls through to the empty
                // result.
                iae.printStackTrace();
            } catch (RuntimeException rae) {
                rae.printStackTrace();
            } finally {
                // The retriever is released on every path, whether extraction succeeded or failed.
                try { mmr.release(); } catch (java.io.IOException e) { }
            }
        }

        return MetadataInfo.empty();
    }

    @Override
    protected final void onPostExecute(MetadataInfo result) {
        // No callback is made if the task was cancelled or the listener is missing.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

}
