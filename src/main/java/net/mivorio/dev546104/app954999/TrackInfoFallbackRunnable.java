/*
 * Shows the track-info dialog using only the item's own title and description, after closing
 * dialog 3 and hiding progress. The artist, album, year and Shoutcast fields are set to empty
 * strings.
 */
package net.mivorio.dev546104.app954999;

final class TrackInfoFallbackRunnable implements Runnable
	{
		final Audio516368 activity;
		final AudioItem item;

		TrackInfoFallbackRunnable(Audio516368 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.hideProgress();
			activity.resetTrackInfoState();
			
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.clearDialogFlags();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
