/*
 * Toggles the current-time view between visible and invisible on each run, flipping blinkVisible
 * afterwards. It does not repost itself, so the blink lasts only as long as something keeps
 * posting it.
 */
package com.Torvevio.Tamer.Hossni;

import android.view.View;

final class BlinkRunnable2 implements Runnable {

    final Audio68055 activity;

    BlinkRunnable2(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
