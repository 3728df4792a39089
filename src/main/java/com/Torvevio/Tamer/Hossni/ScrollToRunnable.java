/*
 * Scrolls the given ScrollView back to the saved trackInfoScrollY, with x held at 0.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {

    final Audio68055 activity;
    final ScrollView scrollView;

    ScrollToRunnable(Audio68055 act, ScrollView sv) {
        this.activity = act;
        this.scrollView = sv;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
