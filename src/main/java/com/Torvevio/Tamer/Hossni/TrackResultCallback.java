/*
 * Turns the metadata loaded for one AudioItem into the track-info dialog on the Audio71711
 * activity. It removes the progress dialog and the pending task, fills the activity's trackInfo
 * fields, marks the dialog as showing and then shows it.
 */
package com.Torvevio.Tamer.Hossni;

final class TrackResultCallback implements MetadataListener {

    final Audio71711 activity;
    final AudioItem item;

    TrackResultCallback(Audio71711 act, AudioItem it) {
        this.activity = act;
        this.item = it;
    }

    @Override
    public final void onMetadataLoaded(MetadataInfo info) {
        this.activity.removeDialog(Audio71711.PROGRESS_DIALOG_ID);
        this.activity.clearTrackInfoTask();

        this.activity.trackInfoTitle = this.item.getTitle();

        // A null info gives empty strings for artist, album and year, never nulls, and the
        // shoutcast text is emptied in both cases.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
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
        this.activity.showDialog(Audio71711.TRACK_INFO_DIALOG_ID);
    }
}
