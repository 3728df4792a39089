package com.Torvevio.Tamer.Hossni;

import java.util.Locale;

/** Time text for the seek bar labels. */
final class TimeFormatter {
	/** ms as "m:ss", or "h:mm:ss" from one hour on. */
	static String format(int ms) {
		// Integer division truncates: 59999 ms shows as 0:59, and 3725000 ms as 1:02:05.
		int seconds = ms / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
