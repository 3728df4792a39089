package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.view.View;

// Receives a network's report that it could not show, so the next network in the chain is tried.
interface FallbackHandler {
    void resetFallbackIndex();

    /**
     * Each call takes one step along the chain, for this activity and container.
     */
    void showNextFallback(Activity activity, View container);
}
