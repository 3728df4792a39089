package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.content.Intent;

// Starts an activity when run, so a launch can wait until the lifecycle tracker is ready.
final class StartActivityAction implements Runnable {
    /**
     * The activity given at construction starts the intent, however late run() is called.
     */
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
