/*
 * When run, scrolls the given view to the activity's trackInfoScrollY, reading that field at run
 * time rather than at construction.
 */
package com.Torvevio.Tamer.Hossni;

import android.widget.ScrollView;

final class RestoreScrollRunnable2 implements Runnable {
    final Audio68052 activity;
    final ScrollView scrollView;

    RestoreScrollRunnable2(Audio68052 audio68052, ScrollView scrollView) {
        this.activity = audio68052;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
