/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class Audio516063$19 implements Runnable {
	
	final net.mivorio.dev546104.app954999.Audio516063 activity;

	Audio516063$19(Audio516063 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
