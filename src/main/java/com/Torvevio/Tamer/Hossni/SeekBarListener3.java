/*
 * Seeks playback when the user drags the seek bar and ignores progress changes made by code; the
 * start and stop of tracking do nothing.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {

    final Audio68055 activity;

    SeekBarListener3(Audio68055 act) {
        this.activity = act;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean dragged) {
        if (dragged && this.activity.audioService != null) {
            // The time text follows the thumb even when the service is playing another list and no
            // seek happens.
            if (this.activity.isServicePlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }

            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
    }
}
