/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516336$19
        implements Runnable {
    final Audio516336 this$0;

    Audio516336$19(Audio516336 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
