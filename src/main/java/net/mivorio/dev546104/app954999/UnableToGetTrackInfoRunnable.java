/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
	{
		final Audio516368 activity;

		UnableToGetTrackInfoRunnable(Audio516368 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
