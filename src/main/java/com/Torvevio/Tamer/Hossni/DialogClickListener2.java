/*
 * Clears Audio68052's showingTrackInfo flag when any button of its dialog is clicked; which button
 * was pressed is ignored.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
    final Audio68052 activity;

    DialogClickListener2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
