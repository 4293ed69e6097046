/*
 * Interstitial helper with no network behind it. Its load, readiness, enabled and show checks all
 * return false, reset does nothing, and its priority is AdPriority.NONE, so it never loads or
 * displays an ad.
 */
package net.mivorio.dev546104.app954999;

import android.app.Activity;
import android.content.Context;

public final class NullInterstitial2 extends InterstitialHelperBase {
    @Override
    protected boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected void reset() {
    }

    @Override
    protected boolean isAdReady(Context context) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected int getPriority() {
        return AdPriority.NONE;
    }
}
