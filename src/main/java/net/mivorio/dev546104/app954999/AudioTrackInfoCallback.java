/*
 * Fills the activity's track-info fields for one item with its title and description plus the
 * artist, album and year from the fetched TrackInfo, then removes dialog 3, prepares the dialog
 * and shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class AudioTrackInfoCallback implements
		TrackInfoCallback {
	private final Audio516329 activity;

	final AudioItem item;

	AudioTrackInfoCallback(Audio516329 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
