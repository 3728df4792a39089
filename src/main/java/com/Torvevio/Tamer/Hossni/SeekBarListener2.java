/*
 * Turns user drags of the seek bar into seeks on Audio68052's playback service and updates the
 * time label. Progress changes not made by the user are ignored.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio68052 activity;

    SeekBarListener2(Audio68052 audio68052) {
        this.activity = audio68052;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean dragged) {
        if (dragged && this.activity.audioService != null) {
            // The seek is sent only while isPlaylistActive holds, but the label follows the drag
            // in either case.
            if (this.activity.isPlaylistActive()) {
                this.activity.audioService.seekTo(progress);
            }
            // The progress value is passed straight to TimeFormatter.format, so the bar must use the same
            // units.
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
