/*
 * Pushes the service's playback position into the seek bar and the time text. It then reposts
 * positionUpdater on the seek bar one second later, but only while the service is playing, so the
 * updates stop once playback stops.
 */
package com.Torvevio.Tamer.Hossni;

final class ProgressUpdater3 implements Runnable {

    final Audio68055 activity;

    ProgressUpdater3(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int seekPos = this.activity.audioService.getPosition();
                // A position of -1 still goes to the bar, but the text shows 0:00 instead of a
                // formatted -1.
                if (seekPos != -1) {
                    this.activity.seekBar.setProgress(seekPos);

                    this.activity.setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    this.activity.seekBar.setProgress(seekPos);
                    this.activity.setCurrentTimeText("0:00");
                }

                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000L);
                }
            }
        }
    }
}
