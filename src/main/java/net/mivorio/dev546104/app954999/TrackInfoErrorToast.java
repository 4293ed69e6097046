/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio516357 owner;

    TrackInfoErrorToast(final Audio516357 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
