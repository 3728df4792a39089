/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, undoing the flag set
 * before showDialog(2).
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio68055 activity;

    DialogCancelListener3(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
