/*
 * Copies the service's playback position into the seek bar and the time text. While playing, it
 * reposts progressRunnable after 1000 ms, so the updates stop on their own once playback stops.
 */
package com.Torvevio.Tamer.Hossni;

final class ProgressUpdater implements Runnable
{
	final Audio68050 audioActivity;

	ProgressUpdater(Audio68050 audio) {
		audioActivity = audio;
	}

	public final void run() {
		if (audioActivity.audioService != null) {
			if (audioActivity.seekBar != null) {
				int currentPosition = audioActivity.audioService.getPosition();
				// A position of -1 is still passed to the seek bar, but the time text shows 0:00.
				if (currentPosition != -1) {
					audioActivity.seekBar.setProgress(currentPosition);
					audioActivity.setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					audioActivity.seekBar.setProgress(currentPosition);
					audioActivity.setCurrentTimeText("0:00");
				}

				if (audioActivity.audioService.isPlaying()) {
					audioActivity.seekBar.postDelayed(audioActivity.progressRunnable, 1000);
				}
			}
		}
	}
}
