/*
 * When the attached dialog is cancelled, stops a running track-info task with interruption and
 * clears the pending item, the task reference and dialog 3. With no task, it does nothing.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class TaskCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio68055 activity;

    TaskCancelListener3(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.clearPendingItem();
            this.activity.clearTrackInfoTask();
            this.activity.removeDialog(3);
        }
    }
}
