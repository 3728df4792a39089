/*
 * Scrolls the given ScrollView to x 0 and Audio71711's trackInfoScrollY, which is read when run
 * rather than at construction.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.ScrollView;

final class RestoreScrollRunnable3 implements Runnable {

    final Audio71711 activity;
    final ScrollView scrollView;

    RestoreScrollRunnable3(Audio71711 act, ScrollView sv) {
        this.activity = act;
        this.scrollView = sv;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
