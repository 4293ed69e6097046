package net.mivorio.dev546104.app954999;

/**
 * Interstitial priorities: a higher one is shown first.
 */
public final class AdPriority {
    public static final int NONE = 0;
    public static final int ADMOB = 10;

    private AdPriority() {
    }
}
