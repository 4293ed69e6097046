package net.mivorio.dev546104.app954999;

import android.app.Activity;
import android.content.Context;

/**
 * One interstitial network of AdManager.
 */
public abstract class InterstitialHelperBase {
    /** The activity the last ad was shown on; a closed ad is followed by a fresh load there. */
    private Activity shownOn;

    /** True means a request was started or nothing needed one; false is a load failure. */
    protected abstract boolean loadAd(Activity activity);

    protected abstract void reset();

    protected abstract boolean isAdReady(Context context);

    protected abstract boolean isEnabled();

    protected abstract boolean showAd(Activity activity);

    protected abstract int getPriority();

    public String getNetworkName() {
        return null;
    }

    protected void onPause(Activity activity) {
    }

    static void onAnyInterstitialClosed() {
        AdManager.interstitialShowing = false;
    }

    void onAdShowing(Activity activity) {
        AdManager.interstitialShowing = true;
        shownOn = activity;
    }

    void handleAdClosed() {
        if (shownOn != null && !shownOn.isFinishing()) {
            loadAd(shownOn);
        }
        shownOn = null;
    }

    void handleAdLoadFailed() {
        // Each enabled network loads its own ad, so AdManager shows the next ready one by
        // priority.
    }
}
