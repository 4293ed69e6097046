/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio515969$19 implements Runnable {
    final Audio515969 activity;

    Audio515969$19(final Audio515969 aActivity) {
        activity = aActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
