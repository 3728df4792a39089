/*
 * Clears showingTrackInfo on any button click of the attached dialog; which button was pressed is
 * ignored.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener {

    final Audio68055 activity;

    DialogClickListener3(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
