/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using the audio object as the context.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516333$19 implements Runnable {
    final Audio516333 audio;

    Audio516333$19(Audio516333 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
