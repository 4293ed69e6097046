/*
 * Checks under Robolectric, on a set-up Launcher000 activity, that an AdMobInterstitial reports a
 * load as started and in progress. Once the main looper has run, neither the wrapper nor AdManager
 * reports or shows an ad.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void interstitialLoadsThroughAdMobAndIsNeverReady() {
        Activity activity = Robolectric.buildActivity(Launcher000.class).setup().get();
        AdMobInterstitial admob = new AdMobInterstitial("unit");

        assertTrue(admob.loadAd(activity));
        assertTrue(admob.interstitialAd.isLoading());
        // Runs the tasks queued on the main thread, so the outcome of the load reaches the wrapper
        // before the checks below.
        ShadowLooper.idleMainLooper();

        // The stand-in never fills, so the failed load drops the ad and nothing can be shown.
        assertEquals(null, admob.interstitialAd);
        assertFalse(admob.isAdReady(activity));
        assertFalse(admob.showAd(activity));
        AdManager.loadInterstitial(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(AdManager.showInterstitial(activity));
    }
}
