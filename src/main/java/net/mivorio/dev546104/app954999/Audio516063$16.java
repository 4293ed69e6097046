/*
 * Stream-info callback bound to one activity and item: it records failed download URLs on the
 * activity and passes received stream info, with the item, back to the activity.
 */
package net.mivorio.dev546104.app954999;

final class Audio516063$16 implements net.mivorio.dev546104.app954999.StreamInfoTask.DownloadCallback {

	final net.mivorio.dev546104.app954999.Audio516063 activity;
	final net.mivorio.dev546104.app954999.AudioItem item;

	Audio516063$16(Audio516063 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(String url, int resultCode) {
		// Only result codes -3 and -1 overwrite lastFailedUrl; any other code leaves it unchanged.
		if(resultCode == -3 || resultCode == -1)
			activity.lastFailedUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		Audio516063.access$3300(activity, item, streaminfo);
	}
}
