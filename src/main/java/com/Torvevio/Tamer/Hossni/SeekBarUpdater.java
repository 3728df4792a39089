/*
 * Copies the service's position into the seek bar and time label, then reposts the activity's
 * seekUpdater a second later while playing, so the loop ends once playback stops.
 */
package com.Torvevio.Tamer.Hossni;

final class SeekBarUpdater implements Runnable {

    final Audio71711 activity;

    SeekBarUpdater(Audio71711 act) {
        this.activity = act;
    }

    @Override
    public final void run() {
        if (this.activity.service != null && this.activity.seekBar != null) {
            int seekPos = this.activity.service.getPosition();
            this.activity.seekBar.setProgress(seekPos);
            // A position of -1 shows 0:00.
            this.activity.setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
            if (this.activity.service.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
            }
        }
    }
}
