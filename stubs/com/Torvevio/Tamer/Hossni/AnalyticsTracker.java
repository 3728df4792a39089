package com.Torvevio.Tamer.Hossni;

import android.content.Context;

/*
 * Stand-in for the analytics service, which is not part of this build: tracking is off and
 * starting it does nothing.
 */
final class AnalyticsTracker {
    static boolean isEnabled() {
        return false;
    }

    static void start(Context context) {
    }
}
