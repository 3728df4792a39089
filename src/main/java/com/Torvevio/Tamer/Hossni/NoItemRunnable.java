/*
 * Closes the progress dialog and shows a long toast saying that track info could not be got.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {

    final Audio71711 activity;

    NoItemRunnable(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio71711.PROGRESS_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
