package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

/**
 * Clears the showing flag when the track-info dialog's button is pressed, as cancel does.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio71711 activity;

    TrackInfoOkListener(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is not checked, so any button of the dialog clears the flag.
        this.activity.showingTrackInfo = false;
    }
}
