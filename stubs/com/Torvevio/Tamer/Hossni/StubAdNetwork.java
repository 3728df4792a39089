package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/*
 * Stand-in for the ad network SDKs that are not part of this build: none of them ever loads or
 * shows an ad.
 */
abstract class StubAdNetwork extends AdNetwork {
    @Override
    protected int getContainerViewId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public boolean loadAd(Activity activity, ViewGroup viewWrapper, AdContext context) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity, View adView) {
        return false;
    }

    @Override
    public boolean canShow(Activity activity) {
        return false;
    }
}
