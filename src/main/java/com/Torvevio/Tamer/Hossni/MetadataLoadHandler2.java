/*
 * Turns loaded metadata for one item into Audio68052's track info view. It removes dialog 3, drops
 * the task reference, fills the trackInfo fields from the item and the metadata, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.Torvevio.Tamer.Hossni;

final class MetadataLoadHandler2 implements MetadataListener {
    final Audio68052 activity;
    final AudioItem item;

    MetadataLoadHandler2(Audio68052 audio68052, AudioItem audioItem) {
        this.activity = audio68052;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MetadataInfo metadataInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still shows dialog 2, with artist, album and year set to empty strings.
        if (metadataInfo != null) {
            this.activity.trackInfoArtist = metadataInfo.getArtist();
            this.activity.trackInfoAlbum = metadataInfo.getAlbum();
            this.activity.trackInfoYear = metadataInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingItem();
        this.activity.showDialog(2);
    }
}
