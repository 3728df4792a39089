/*
 * An AdNetwork that reports itself disabled and unable to show, and returns zero for both of its
 * resource ids.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/*
 * Placeholder network that never loads or shows an ad.
 */
public final class NoopNetworkE
        extends AdNetwork
{

    @Override
    protected final int getContainerViewId() {
        return 0;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    /**
     * Returns false and does nothing else, so callers see that no ad loaded. showAd likewise shows
     * nothing and returns false.
     */
    @Override
    public final boolean loadAd(Activity activity, ViewGroup viewWrapper, AdContext context) {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity, View adView) {
        return false;
    }

    @Override
    public final boolean canShow(Activity activity) {
        return false;
    }
}
