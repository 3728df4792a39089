/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled, so it is no
 * longer marked as shown.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio71711 activity;

    TrackInfoCancelListener(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
