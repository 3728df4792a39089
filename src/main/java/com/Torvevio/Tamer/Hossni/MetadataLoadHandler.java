/*
 * Turns loaded metadata for one item into the track info dialog. It removes the GET_TRACK_INFO_ID
 * dialog, drops the task reference, fills the activity's trackInfo fields from the item and the
 * metadata, sets showingTrackInfo and shows TRACK_INFO_ID.
 */
package com.Torvevio.Tamer.Hossni;

final class MetadataLoadHandler implements MetadataListener {
    final Audio68050 activity;
    final AudioItem item;

    MetadataLoadHandler(Audio68050 audio68050, AudioItem audioItem) {
        this.activity = audio68050;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MetadataInfo metadataInfo) {
        this.activity.removeDialog(Audio68050.GET_TRACK_INFO_ID);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (metadataInfo != null) {
            this.activity.trackInfoArtist = metadataInfo.getArtist();
            this.activity.trackInfoAlbum = metadataInfo.getAlbum();
            this.activity.trackInfoYear = metadataInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared on this path because it only applies to stream info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingItem();
        this.activity.showDialog(Audio68050.TRACK_INFO_ID);
    }
}
