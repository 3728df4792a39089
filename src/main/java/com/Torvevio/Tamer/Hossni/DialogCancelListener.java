/*
 * Clears Audio68050's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled, by back press or touch outside.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio68050 activity;

    DialogCancelListener(Audio68050 audio68050) {
        this.activity = audio68050;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
