/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev546104.app954999;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
	{
	TrackInfoErrorTask(Audio516360 a)
		{
		activity = a;
		}

	final Audio516360 activity;

	@Override
	public final void run()
		{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
