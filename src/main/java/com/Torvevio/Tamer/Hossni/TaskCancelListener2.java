/*
 * When its dialog is cancelled, it cancels trackInfoTask with interruption, clears Audio68052's
 * pending item and task reference, and removes dialog 3.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio68052 activity;

    TaskCancelListener2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task, cancelling does nothing and dialog 3 is not removed.
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.clearPendingItem();
            this.activity.clearTrackInfoTask();
            this.activity.removeDialog(3);
        }
    }
}
