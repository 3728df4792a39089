/*
 * When its dialog is cancelled, it cancels the pending track-info task with interruption, clears
 * the activity's pending item and task reference, and removes GET_TRACK_INFO_ID.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio68050 activity;

    TaskCancelListener(Audio68050 audio68050) {
        this.activity = audio68050;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no pending task, cancelling does nothing and the dialog is not removed.
        if (this.activity.pendingTask != null) {
            this.activity.pendingTask.cancel(true);
            this.activity.clearPendingItem();
            this.activity.clearTrackInfoTask();
            this.activity.removeDialog(Audio68050.GET_TRACK_INFO_ID);
        }
    }
}
