/*
 * Builds Audio68052's track info from received stream info. It removes dialog 3, drops the task
 * reference and sets the title and shoutcast text. When info is present it adds the stream title
 * and a status block. Artist, album and year are cleared, the item's description is kept, and
 * dialog 2 is shown.
 */
package com.Torvevio.Tamer.Hossni;

final class StreamInfoHandler implements OnMetadataListener {
    final Audio68052 activity;
    final AudioItem item;

    StreamInfoHandler(Audio68052 audio68052, AudioItem audioItem) {
        this.activity = audio68052;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamInfo2 streamInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // Compared by reference against StreamInfo2.empty(), so only that exact instance or null
        // counts as no info.
        if (streamInfo == null || streamInfo == StreamInfo2.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // An empty stream title leaves only the item title; otherwise a blank line separates
            // the two, giving "Station", an empty line, then "Song".
            if (streamInfo.getStreamTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + newline + newline + streamInfo.getStreamTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Five lines joined with the platform line separator: online when the status is
            // non-zero, otherwise offline, then current and unique listeners, peak, maximum and
            // bitrate.
            this.activity.trackInfoShoutcast = (streamInfo.getStreamStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + newline + this.activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newline + this.activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newline + this.activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newline + this.activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingItem();
        this.activity.showDialog(2);
    }
}
