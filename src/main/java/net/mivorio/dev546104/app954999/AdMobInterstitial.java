/*
 * Loads and shows an AdMob interstitial through the Google Mobile Ads InterstitialAd API, as one
 * network implementation of InterstitialHelperBase. loadAd builds a request with the emulator and
 * listed test devices, and adds a non-personalized flag when AdManager disallows personalized ads.
 * It then creates a fresh ad, attaches a listener and starts loading. The listener clears the
 * interstitialAd field on close or load failure and reports back to the base class, so isAdReady
 * and showAd succeed only after a load has finished. loadAd and showAd both first check isEnabled,
 * which reads the "admob" flag from AdNetworkSettings.
 */
package net.mivorio.dev546104.app954999;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Ad unit identifier, set once by the constructor and applied to every new InterstitialAd
     * created in loadAd.
     */
    String unitId;
    // The AdMob ad.
    com.google.android.gms.ads.InterstitialAd interstitialAd;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Registers each device ID with the builder in list order. It returns the builder unchanged
     * when the builder is null or the list is empty; devices must not be null, since isEmpty is
     * called on it.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> devices) {
        if (builder == null || devices.isEmpty()) {
            return builder;
        }

        for (int i = 0; i < devices.size(); i++) {
            String device = devices.get(i);
            builder.addTestDevice(device);
        }
        return builder;
    }

    @Override
    public String getNetworkName() {
        return "admob";
    }

    @Override
    protected boolean loadAd(Activity activity) {
        // Returns true even when nothing is loaded, so callers cannot use the result to tell a
        // skipped load from a started one.
        if (activity == null || !isEnabled()) {
            return true;
        }

        // Determine whether ad is already being loaded.
        if (interstitialAd != null && interstitialAd.isLoading()) {
            // Returning here keeps a second call from replacing an ad whose request is still in
            // flight.
            return true;
        }

        AdRequest.Builder builder = new AdRequest.Builder();

        // Emulator
        builder.addTestDevice(com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR);

        List<String> testDevices = Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B");

        // The reassignment keeps the same builder, because addTestDevices returns the instance it
        // was given.
        builder = addTestDevices(builder, testDevices);

        String moreIds = "";
        if (!moreIds.isEmpty()) {
            List<String> moreDevices = new ArrayList<String>();
            if (!moreIds.isEmpty()) {
                String[] segs = moreIds.split("\\s*,\\s*");
                moreDevices = Arrays.asList(segs);
            }
            builder = addTestDevices(builder, moreDevices);
        }

        // If we want to use only non-personalized ads.
        if (!AdManager.isPersonalizedAdsAllowed()) {
            Bundle extras = new Bundle();
            // Set the "npa" parameter to "1" to request non-personalized ads.
            extras.putString("npa", "1");

            // The extras are keyed by AdMobAdapter, so the "npa" flag is applied to the AdMob
            // request.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        final AdRequest adRequest = builder.build();
        // Each load creates a new InterstitialAd; any previous one stored in the field is dropped.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The field is cleared before notifying, so isAdReady reports false and the next
                // loadAd builds a fresh ad.
                interstitialAd = null;
                InterstitialHelperBase.onAnyInterstitialClosed();
                AdMobInterstitial.this.handleAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                interstitialAd = null; // Release the AdMob InterstitialAd once done
                AdMobInterstitial.this.handleAdLoadFailed();
            }

            @Override
            public void onAdLoaded() {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
            }

            @Override
            public void onAdOpened() {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
            }
        });
        // Loading is asynchronous: success or failure arrives later through the listener above.
        interstitialAd.loadAd(adRequest);

        return true;
    }

    @Override
    protected void reset() {
        // Only the reference is dropped; a request already started is not cancelled here, and its
        // listener may still run.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected boolean isAdReady(Context context) {
        // Ignores the context and does not consult isEnabled; readiness depends only on a loaded
        // ad being held.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected boolean isEnabled() {
        return AdNetworkSettings.getInstance().isEnabled("admob");
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!isEnabled()) return false;

        new StringBuilder("showInterstitial - AdMob unitID").append(unitId);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // onAdShowing runs before show, so the base class is informed before the ad appears.
            onAdShowing(activity);
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected int getPriority() {
        return AdPriority.ADMOB;
    }

    @Override
    protected void onPause(Activity activity) {
    }
}
