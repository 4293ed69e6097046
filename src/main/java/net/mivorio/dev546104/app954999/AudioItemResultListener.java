/*
 * Callback for one AudioItem's stream-info request. A result updates the activity's playlist from
 * the returned info, and the path from error code -3 or -1 becomes the activity's last failed URL.
 */
package net.mivorio.dev546104.app954999;

final class AudioItemResultListener implements StreamInfoTask.DownloadCallback
	{
	AudioItemResultListener(Audio516360 a, AudioItem i)
		{
		activity = a;
		item = i;
		}

	final Audio516360 activity;
	final AudioItem item;


	@Override
	public final void onFilePath(final String path, final int error)
		{
		// Remember the path for error codes -3 and -1
		if (error == -3 || error == -1)
			{
			activity.lastFailedUrl = path;
			}
		}

	@Override
	public final void onResult(final StreamInfo info)
		{
		activity.updatePlaylistFromStreamInfo(item, info);
		}
	}
