package net.mivorio.dev546104.app954999;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.mivorio.dev546104.app954999.AdOptions.AdPosition;

/**
 * The screens' one entry to ads: banners go into a screen's ad layout at a position, and
 * interstitials are loaded on every enabled network and shown by priority.
 */
public final class AdManager {
    private static final List<InterstitialHelperBase> interstitials = new ArrayList<InterstitialHelperBase>();
    private static final List<BannerHelperBase> banners = new ArrayList<BannerHelperBase>();
    /** No consent is asked for in the app, so only non-personalised ads are requested. */
    private static boolean personalizedAdsAllowed = false;
    /** Set while an interstitial covers the screen. */
    static boolean interstitialShowing;

    private AdManager() {
    }

    private static synchronized void createHelpers(Context context) {
        if (!interstitials.isEmpty()) {
            return;
        }
        interstitials.add(new AdMobInterstitial(context.getString(R.string.admob_interstitial_unit_id)));
        interstitials.add(new NullInterstitial1());
        interstitials.add(new NullInterstitial2());
        interstitials.add(new NullInterstitial3());
        Collections.sort(interstitials, new Comparator<InterstitialHelperBase>() {
            @Override
            public int compare(InterstitialHelperBase a, InterstitialHelperBase b) {
                return b.getPriority() - a.getPriority();
            }
        });
        banners.add(new NullBanner1());
        banners.add(new NullBanner2());
        banners.add(new NullBanner3());
        banners.add(new NullBanner4());
    }

    static boolean isPersonalizedAdsAllowed() {
        return personalizedAdsAllowed;
    }

    /** Loads a banner for the position into the layout; the layout is hidden when none loads. */
    public static void loadAdInto(Activity activity, LinearLayout layout, AdPosition position) {
        if (activity == null || layout == null) {
            return;
        }
        createHelpers(activity);
        for (BannerHelperBase banner : banners) {
            if (banner.isAvailable() && banner.getPosition() == position.ordinal()
                    && banner.loadBanner(activity, layout, Color.TRANSPARENT)) {
                layout.setVisibility(View.VISIBLE);
                return;
            }
        }
        layout.setVisibility(View.GONE);
    }

    /** Drops the interstitials held, so that the next load asks each network for a fresh one. */
    public static void reset() {
        for (InterstitialHelperBase interstitial : interstitials) {
            interstitial.reset();
        }
    }

    /** Starts an interstitial load on each enabled network that has no ad ready. */
    public static void loadInterstitial(Activity activity) {
        createHelpers(activity);
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled() && !interstitial.isAdReady(activity)) {
                interstitial.loadAd(activity);
            }
        }
    }

    /** Shows the ready interstitial of the highest priority; false when none is ready. */
    public static boolean showInterstitial(Activity activity) {
        createHelpers(activity);
        if (interstitialShowing) {
            return false;
        }
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isAdReady(activity) && interstitial.showAd(activity)) {
                return true;
            }
        }
        return false;
    }
}
