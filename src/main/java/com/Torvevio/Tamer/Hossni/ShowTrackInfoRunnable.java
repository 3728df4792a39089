/*
 * Closes dialog 3 and clears the task and the pending item before it fills the activity's
 * track-info fields from the item alone and calls showDialog(2).
 */
package com.Torvevio.Tamer.Hossni;

/**
 * Shows the info dialog with the title and description only, blanking every other field.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio68055 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio68055 act, AudioItem it) {
        this.activity = act;
        this.item = it;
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
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
