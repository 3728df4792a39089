package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

// One slot of the ad fallback chain.
abstract class AdNetwork {
    // Told when this network cannot show, so the chain moves on.
    FallbackHandler listener;

    // Set when this network is shown in place of another one.
    boolean isFallback;

    protected abstract int getContainerViewId();

    protected abstract int getLayoutId();

    /**
     * A network that is not enabled is passed over by the chain.
     */
    protected abstract boolean isEnabled();

    public abstract boolean loadAd(Activity activity, ViewGroup viewWrapper, AdContext context);

    protected abstract boolean showAd(Activity activity, View adView);

    public abstract boolean canShow(Activity activity);

    /**
     * The lifecycle hooks do nothing by default; a network overrides only those it needs.
     */
    void onActivityCreate(Activity activity) {
    }

    void onActivityStart(Activity activity) {
    }

    void onActivityResume(Activity activity) {
    }
}
