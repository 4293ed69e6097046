/*
 * Forwards metadata-fetch callbacks for one AudioItem to the Audio516368 activity. Stream info is
 * shown for that item, and the raw response text is kept on the activity for two status codes.
 */
package net.mivorio.dev546104.app954999;

final class StreamInfoListener implements MetadataFetchTask.AudioSourceListener
	{
		final Audio516368 activity;
		final AudioItem item;

		StreamInfoListener(Audio516368 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResponse(String html, int statusCode)
		{
			// keep the response text for status codes -3 and -1
			if (statusCode == -3
				|| statusCode == -1
			) {
				activity.lastBadHtml = html;
			}
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo)
		{
			activity.showStreamInfo(item, streamInfo);
		}
	}
