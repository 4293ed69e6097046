/*
 * Runnable that opens the track-info dialog for an item when there is no lookup result, filling
 * only title and description and blanking the rest.
 */
package net.mivorio.dev546104.app954999;

final class Audio516072$18 implements Runnable {

	final net.mivorio.dev546104.app954999.Audio516072 activity;
	final net.mivorio.dev546104.app954999.AudioItem item;

	Audio516072$18(Audio516072 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio516072.access$5400(activity);
		// Here both accessor calls come before the fields are assigned, unlike in the track-info
		// callback.
		Audio516072.access$5600(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio516072.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
