package com.Torvevio.Tamer.Hossni;

import android.app.Activity;

// The screens' lifecycle hooks: create, start and resume reach the ad fallback chain; the other
// events have no ad hook to reach.
final class LifecycleTracker {
    static void onActivityCreate(Activity activity) {
        AdFallbackManager.onActivityCreate(activity);
    }

    static void onActivityStart(Activity activity) {
        AdFallbackManager.onActivityStart(activity);
    }

    static void onActivityResume(Activity activity) {
        AdFallbackManager.onActivityResume(activity);
    }

    /**
     * These hooks do nothing, but every screen can still call the full set.
     */
    static void onActivityPause(Activity activity) {
    }

    static void onActivityStop(Activity activity) {
    }

    static void onActivityDestroy(Activity activity) {
    }

    static void onActivityRestart() {
    }

    static void onActivityBackPressed(Activity activity) {
    }

    static void prepare() {
    }

    // Nothing is pending before a launch, so the action runs at once.
    static void runWhenReady(Activity activity, Runnable action) {
        // Runs synchronously on the caller's thread, before this method returns.
        action.run();
    }
}
