/*
 * Toggles the current-time view between shown and hidden on each run, so repeated runs make it
 * blink; with no view, nothing changes, not even the flag.
 */
package com.Torvevio.Tamer.Hossni;

import android.view.View;

final class BlinkRunnable3 implements Runnable {

    final Audio71711 activity;

    BlinkRunnable3(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // The flag flips after it is applied, so a run that shows the view leaves the next run
            // to hide it.
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
