package net.mivorio.dev546104.app954999;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner slot of AdManager.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isAvailable();

    /** Loads a banner into rootView; true when one is shown. */
    public abstract boolean loadBanner(Activity activity, ViewGroup rootView, int colorParam);

    protected abstract boolean isViewReady(Activity activity, View rootView);

    /** The ordinal of the AdOptions.AdPosition the slot serves. */
    protected abstract int getPosition();
}
