/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast on the activity.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516331$19 implements Runnable {
    final Audio516331 audio;

    Audio516331$19(Audio516331 audio516331) {
        this.audio = audio516331;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
