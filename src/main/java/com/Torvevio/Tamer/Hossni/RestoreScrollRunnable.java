/*
 * Scrolls the given ScrollView to x 0 and Audio68050's trackInfoScrollY, which is read when run
 * rather than when the runnable is built.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.ScrollView;

final class RestoreScrollRunnable implements Runnable {
    final Audio68050 activity;
    final ScrollView scrollView;

    RestoreScrollRunnable(Audio68050 audio68050, ScrollView scrollView) {
        this.activity = audio68050;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
