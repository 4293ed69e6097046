package net.mivorio.dev546104.app954999;

import android.net.Uri;

/**
 * Tells what kind of link a Uri is, and how to name it to the user.
 */
public final class UriInspector {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriInspector() {
    }

    /** The app's own mivorio: links are handled by whichever app registers them. */
    public static boolean needsExternalHandler(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Schemes that stay in the WebView and are never handed to another app. */
    public static boolean isSchemeBlocked(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "javascript".equals(scheme);
    }

    public static String getDisplayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long text for a toast. */
    public static String formatForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The link without its fragment: the number of a tel: link, for instance. */
    public static Uri getPayload(Uri uri) {
        return Uri.parse(uri.getScheme() + ":" + uri.getEncodedSchemeSpecificPart());
    }
}
