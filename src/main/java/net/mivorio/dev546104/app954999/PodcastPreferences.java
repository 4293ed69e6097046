/*
 * Reads the player type, stored by enum constant name under "playerType" in the default shared
 * preferences; STREAM when unset, and valueOf throws on an unknown name.
 */
package net.mivorio.dev546104.app954999;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, in its default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
