/*
 * When the progress dialog is cancelled, cancels the activity's track info task if it has one,
 * clears the pending item and the task reference, and removes the dialog.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio71711 activity;

    ProgressCancelListener(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.clearPendingItem();
            this.activity.clearTrackInfoTask();
            this.activity.removeDialog(Audio71711.PROGRESS_DIALOG_ID);
        }
    }
}
