package com.Torvevio.Tamer.Hossni;

/**
 * Each run flips the current-time view between visible and invisible, so repeated posts make it
 * blink.
 */
final class BlinkRunnable implements Runnable {
    final Audio68052 activity;

    BlinkRunnable(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                // The flag is read before it is toggled, so visible and invisible take turns on
                // each run.
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
