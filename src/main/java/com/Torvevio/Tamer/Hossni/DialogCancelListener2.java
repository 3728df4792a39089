/*
 * Clears Audio68052's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled, by back press or touch outside.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio68052 activity;

    DialogCancelListener2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
