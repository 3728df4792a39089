/*
 * Fills the activity's track-info fields from stream metadata and shows dialog 2, after removing
 * dialog 3 and clearing the track-info task. A null or StreamInfo2.empty() result still shows the
 * dialog, with just the item's title and description.
 */
package com.Torvevio.Tamer.Hossni;

final class MetadataHandler implements OnMetadataListener {

    final Audio68055 activity;
    final AudioItem item;

    MetadataHandler(Audio68055 act, AudioItem it) {
        this.activity = act;
        this.item = it;
    }

    @Override
    public final void onMetadataReceived(StreamInfo2 info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();

        // The empty check compares references, so only the exact StreamInfo2.empty() instance
        // counts as no data.
        if (info != null && info != StreamInfo2.empty()) {
            String sep = System.getProperty("line.separator");

            // Example: item title Song and stream title Live give Song, two line separators, then
            // Live.
            if (info.getStreamTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + sep + sep + info.getStreamTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            // Any nonzero stream status reads as online; the five lines are joined with the
            // platform line separator.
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

        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        this.activity.resetTrackInfoScroll();
        // Set before showDialog, so the flag is already true when the dialog appears and stays
        // true until a listener clears it.
        this.activity.showingTrackInfo = true;

        // No item is pending any more once the dialog shows.
        this.activity.clearPendingItem();
        this.activity.showDialog(2);
    }
}
