/*
 * Callback that fills the activity's track-info fields for one item when the lookup finishes, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the item.
 */
package net.mivorio.dev546104.app954999;

final class TrackInfoLoadedHandler implements TrackInfoCallback
	{
	TrackInfoLoadedHandler(Audio516360 a, AudioItem i)
		{
		activity = a;
		item = i;
		}

	final Audio516360 activity;
	final AudioItem item;


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
		{
		activity.removeDialog(3);
		activity.setTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from a previous track never carry
		// over.
		if (trackInfo != null)
			{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
			}
		else
			{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Update buttons
		activity.setTrackInfoButtons();
		activity.showingTrackInfo = true;
		activity.bringUpToFront();
		activity.showDialog(2);
		}
	}
