/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the task and
 * pending item stay as they are.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio68052 activity;

    TrackInfoErrorRunnable2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
