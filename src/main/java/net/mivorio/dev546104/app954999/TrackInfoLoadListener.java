/*
 * Handles a finished track-info load: it closes dialog 3 and hides progress, fills the activity's
 * track-info fields from the PlaylistInfo result, then shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class TrackInfoLoadListener implements LoadCallback
	{
		final Audio516368 activity;
		final AudioItem item;

		TrackInfoLoadListener(Audio516368 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(PlaylistInfo p)
		{
			activity.removeDialog(3);
			activity.hideProgress();
			
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year empty, leaving
			// only the item's title and description.
			if (p != null) {
				activity.trackInfoArtist = p.artist;
				activity.trackInfoAlbum = p.album;
				activity.trackInfoYear = p.year;
			} else {
			    activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.clearDialogFlags();
			activity.showingTrackInfo = true;
			activity.resetTrackInfoState();
			activity.showDialog(2);
		}
	}
