/*
 * Shows the track info dialog for an item without metadata. It removes GET_TRACK_INFO_ID, clears
 * the task and the pending item, takes the title and description from the item, blanks artist,
 * album, year and shoutcast text, and shows TRACK_INFO_ID.
 */
package com.Torvevio.Tamer.Hossni;

final class TrackInfoRunnable implements Runnable {
    final Audio68050 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio68050 audio68050, AudioItem audioItem) {
        this.activity = audio68050;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio68050.GET_TRACK_INFO_ID);
        this.activity.clearTrackInfoTask();
        this.activity.clearPendingItem();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.resetTrackInfoScroll();
        // Set before showDialog, so the flag is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio68050.TRACK_INFO_ID);
    }
}
