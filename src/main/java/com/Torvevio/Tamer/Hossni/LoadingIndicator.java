package com.Torvevio.Tamer.Hossni;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread every half second from start() until stop(). */
final class LoadingIndicator {
	private final Runnable step;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step.run();
			// Each tick reposts itself, so steps repeat every 500 ms until stop removes the
			// pending one.
			handler.postDelayed(this, 500);
		}
	};

	LoadingIndicator(Runnable step) {
		this.step = step;
	}

	void start() {
		// The guard keeps repeated starts from running two chains at once.
		if (!running) {
			running = true;
			tick.run();
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
