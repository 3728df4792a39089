/*
 * Shows Audio68052's track info for an item without metadata. It removes dialog 3, clears the task
 * and the pending item, takes the title and description from the item, blanks the other fields and
 * shows dialog 2.
 */
package com.Torvevio.Tamer.Hossni;

final class TrackInfoRunnable2 implements Runnable {
    final Audio68052 activity;
    final AudioItem item;

    TrackInfoRunnable2(Audio68052 audio68052, AudioItem audioItem) {
        this.activity = audio68052;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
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
        this.activity.showDialog(2);
    }
}
