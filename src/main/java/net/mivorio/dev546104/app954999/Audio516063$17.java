/*
 * Track-info callback for one item. It closes dialog 3, fills the activity's trackInfo fields from
 * the item and the lookup result, sets showingTrackInfo, and then opens dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516063$17
	implements net.mivorio.dev546104.app954999.TrackInfoCallback {

	final net.mivorio.dev546104.app954999.Audio516063 activity;
	final net.mivorio.dev546104.app954999.AudioItem item;

	Audio516063$17(Audio516063 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio516063.access$5400(activity);
		// Title and description always come from the item, whatever the lookup returned.
		activity.trackInfoTitle = item.title;
		if(trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio516063.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio516063.access$5600(activity);
		activity.showDialog(2);
	}
}
