package net.mivorio.dev546104.app954999;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links that the app does not show itself to other apps.
 */
public final class LinkOpener {
    private LinkOpener() {
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the Uri in an app that handles it; false when there is none. */
    public static boolean openUri(Context context, Uri uri) {
        try {
            openUrl(context, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for an sms: or smsto: link: view the conversation, or write to the number. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
