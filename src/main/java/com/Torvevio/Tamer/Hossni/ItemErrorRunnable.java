/*
 * Clears the progress dialog, the track info task and the pending item, then fills the activity's
 * track info fields from the item alone, with title and description only, and opens the track info
 * dialog.
 */
package com.Torvevio.Tamer.Hossni;

/**
 * Shows the info dialog with the title and description only, blanking every other field.
 */
final class ItemErrorRunnable implements Runnable {

    final Audio71711 activity;
    final AudioItem item;

    ItemErrorRunnable(Audio71711 act, AudioItem it) {
        this.activity = act;
        this.item = it;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio71711.PROGRESS_DIALOG_ID);
        this.activity.clearTrackInfoTask();
        this.activity.clearPendingItem();

        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        // The fields are set before showDialog, because the activity's dialog callbacks run inside
        // that call.
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio71711.TRACK_INFO_DIALOG_ID);
    }
}
