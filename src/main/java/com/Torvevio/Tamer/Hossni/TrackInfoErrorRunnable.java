/*
 * Removes the GET_TRACK_INFO_ID dialog and shows a long toast saying the track info could not be
 * fetched; the task and pending item are left as they are.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio68050 activity;

    TrackInfoErrorRunnable(Audio68050 audio68050) {
        this.activity = audio68050;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio68050.GET_TRACK_INFO_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
