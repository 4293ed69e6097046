/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the AdMob adapter, used only as
 * the key of its extras bundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
