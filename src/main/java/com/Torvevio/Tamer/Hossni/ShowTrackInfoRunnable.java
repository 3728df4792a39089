package com.Torvevio.Tamer.Hossni;

/**
 * Shows the info dialog with the title and artwork only, blanking every other field.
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
        Audio68055.dismissTrackInfoProgress(this.activity);
        // Here the request state is reset before the fields are filled, unlike the metadata
        // callbacks.
        Audio68055.resetTrackInfoState(this.activity);

        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Audio68055.updateTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
