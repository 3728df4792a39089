/*
 * Copies the service's position into the seek bar and the time text. While the service is playing
 * it posts the activity's positionUpdater again after 1000 ms, so the loop stops on its own once
 * playback stops.
 */
package com.Torvevio.Tamer.Hossni;

final class ProgressUpdater2 implements Runnable {
    final Audio68052 activity;

    ProgressUpdater2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000L);
                }
            }
        }
    }
}
