/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516339$19 implements Runnable {
    Audio516339$19(Audio516339 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {

        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

    final Audio516339 audio;
}
