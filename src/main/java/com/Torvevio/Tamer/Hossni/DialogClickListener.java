/*
 * Clears Audio68050's showingTrackInfo flag when any button of its dialog is clicked; which button
 * was pressed is ignored.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio68050 activity;

    DialogClickListener(Audio68050 audio68050) {
        this.activity = audio68050;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
