/*
 * Each run applies blinkVisible to the current-time view and then inverts it, so repeated runs
 * make the view blink. For example, true shows the view and leaves false for the next run.
 */
package com.Torvevio.Tamer.Hossni;

import android.view.View;

final class VisibilityToggler implements Runnable
{
	final Audio68050 audioActivity;

	VisibilityToggler(Audio68050 audio) {
		audioActivity = audio;
	}

	public final void run() {
		if (audioActivity.timeCurrentView != null) {
			if (audioActivity.blinkVisible) {
				audioActivity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audioActivity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audioActivity.blinkVisible = !audioActivity.blinkVisible;
		}
	}
}
