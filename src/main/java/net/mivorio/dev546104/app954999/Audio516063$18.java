/*
 * Runnable that opens the track-info dialog for an item without a lookup result: only title and
 * description are filled, and the other fields are blanked.
 */
package net.mivorio.dev546104.app954999;

final class Audio516063$18 implements Runnable {

	final net.mivorio.dev546104.app954999.Audio516063 activity;
	final net.mivorio.dev546104.app954999.AudioItem item;

	Audio516063$18(Audio516063 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio516063.access$5400(activity);
		// Unlike the track-info callback, both accessor calls here run before the fields are
		// assigned.
		Audio516063.access$5600(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio516063.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
