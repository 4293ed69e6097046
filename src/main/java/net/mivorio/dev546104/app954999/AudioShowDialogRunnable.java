/*
 * Refills the activity's track-info fields for one item using only its title and description,
 * leaving artist, album, year and comment empty, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class AudioShowDialogRunnable implements
		Runnable {
	private final Audio516329 activity;

	final AudioItem item;

	AudioShowDialogRunnable(Audio516329 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// Unlike AudioTrackInfoCallback, the dialog is prepared before the fields are filled and
		// refreshed.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
