package net.mivorio.dev546104.app954999;

import java.util.Locale;

/**
 * Formats a playback position or duration.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds: 75000 gives "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
