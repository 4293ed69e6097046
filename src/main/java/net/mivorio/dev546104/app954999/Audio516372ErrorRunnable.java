/*
 * Closes dialog 3 on the outer object and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516372ErrorRunnable implements Runnable {
  final Audio516372 outer;

  Audio516372ErrorRunnable(Audio516372 audio516372) {
    outer = audio516372;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
