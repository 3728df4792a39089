/*
 * One run applies the activity's blinkVisible flag to its current-time view and then inverts the
 * flag, so successive runs alternate the view between visible and invisible.
 */
package com.Torvevio.Tamer.Hossni;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio68052 activity;

    BlinkRunnable(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipping after applying means the next run shows the opposite state; a null view
            // leaves the flag unchanged.
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
