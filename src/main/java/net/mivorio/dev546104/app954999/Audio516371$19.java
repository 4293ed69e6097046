/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516371$19 implements Runnable {

    Audio516371$19(Audio516371 audio516371) {
        this.outer = audio516371;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio516371 outer;
}
