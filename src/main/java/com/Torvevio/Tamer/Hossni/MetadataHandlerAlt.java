/*
 * Fills Audio71711's track-info fields from stream metadata and shows its track-info dialog, after
 * removing the progress dialog and clearing the task reference. A null result, or the
 * StreamInfo2.empty() instance, still shows the dialog with only the item title and description.
 */
package com.Torvevio.Tamer.Hossni;

final class MetadataHandlerAlt implements OnMetadataListener {

    final Audio71711 activity;
    final AudioItem item;

    MetadataHandlerAlt(Audio71711 act, AudioItem it) {
        this.activity = act;
        this.item = it;
    }

    @Override
    public final void onMetadataReceived(StreamInfo2 info) {
        this.activity.removeDialog(Audio71711.PROGRESS_DIALOG_ID);
        this.activity.clearTrackInfoTask();

        // The empty test compares references, so only the StreamInfo2.empty() instance itself
        // means no data.
        if (info != null && info != StreamInfo2.empty()) {
            String sep = System.getProperty("line.separator");

            // With an empty stream title, the title is just the item's own; otherwise the stream
            // title follows after one blank line.
            if (info.getStreamTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + sep + sep + info.getStreamTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            // A status of zero reads as offline and anything else as online; each listener and
            // bitrate line comes from its own format string.
            boolean isOnline = info.getStreamStatus() != 0;
            this.activity.trackInfoShoutcast =
                    (isOnline
                            ? this.activity.getString(R.string.metadata_status_online)
                            : this.activity.getString(R.string.metadata_status_offline))
                    + sep + this.activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
                    + sep + this.activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
                    + sep + this.activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())
                    + sep + this.activity.getString(R.string.metadata_bitrate, info.getBitrate());
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on this path whatever the metadata holds, because
        // stream metadata does not fill them.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;

        // No item is pending any more once the dialog shows.
        this.activity.clearPendingItem();
        this.activity.showDialog(Audio71711.TRACK_INFO_DIALOG_ID);
    }
}
