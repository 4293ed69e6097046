package net.mivorio.dev546104.app954999;

/**
 * Where on a screen an ad goes.
 */
public final class AdOptions {
    private AdOptions() {
    }

    /** A banner helper's getPosition() is the ordinal of its position. */
    public enum AdPosition {
        CONTENT
    }
}
