/*
 * Passes stream-loading results for one AudioItem back to the Audio516329 activity.
 */
package net.mivorio.dev546104.app954999;

final class AudioDownloadCallback implements
		StreamInfoLoader.DownloadCallback {
	private final Audio516329 activity;

	final AudioItem item;

	AudioDownloadCallback(Audio516329 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String url, int status) {
		// Only these two status values store the url on the activity; all other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			this.activity.streamUrl = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamingResult) {
		this.activity.onStreamInfoLoaded(this.item, streamingResult);
	}
}
