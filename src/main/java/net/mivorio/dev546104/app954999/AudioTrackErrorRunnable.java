/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements
		Runnable {
	private final Audio516329 activity;

	AudioTrackErrorRunnable(Audio516329 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
