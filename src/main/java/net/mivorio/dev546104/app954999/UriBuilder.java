package net.mivorio.dev546104.app954999;

import android.net.Uri;

/**
 * Builds the Uri that a link is handed on with.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The Uri to put in the intent for a link; the callers' flags say nothing that changes the
     * Uri itself, so it goes on as it is.
     */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The Uri with its scheme in lower case, as intent filters match it. */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
