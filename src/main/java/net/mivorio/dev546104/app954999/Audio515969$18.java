/*
 * Shows the track-info dialog for an item with only its title and description, leaving the artist,
 * album, year and shoutcast fields empty. Unlike the lookup callback, it calls
 * resetTrackInfoDialog before the fields are filled rather than after prepareTrackInfo.
 */
package net.mivorio.dev546104.app954999;

final class Audio515969$18 implements Runnable {
    final Audio515969 activity;
    final AudioItem item;

    Audio515969$18(final Audio515969 aActivity, final AudioItem aItem) {
        activity = aActivity;
        item = aItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
