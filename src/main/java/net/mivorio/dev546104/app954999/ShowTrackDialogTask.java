/*
 * Runnable that replaces dialog 3 with dialog 2, showing track info for one item. It uses only the
 * item's title and description and blanks the artist, album, year and shoutcast fields.
 */
package net.mivorio.dev546104.app954999;

final class ShowTrackDialogTask implements Runnable
	{
	ShowTrackDialogTask(Audio516360 a, AudioItem i)
		{
		activity = a;
		item = i;
		}

	final Audio516360 activity;
	final AudioItem item;


	@Override
	public final void run()
		{
		activity.removeDialog(3);
		activity.setTrackInfo();
		activity.bringUpToFront();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Update buttons
		activity.setTrackInfoButtons();
		// Set before showDialog so the flag is already true when the dialog is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		}
	}
