/*
 * Shows the track-info dialog once a track-info lookup returns. It removes dialog 3, clears the
 * activity's track-info fields and fills them from the result, or with empty strings when the
 * result is null. The title and description always come from the item.
 */
package net.mivorio.dev546104.app954999;

final class Audio515969$17 implements TrackInfoCallback {
    final Audio515969 activity;
    final AudioItem item;

    Audio515969$17(final Audio515969 aActivity, final AudioItem aItem) {
        activity = aActivity;
        item = aItem;
    }

    @Override
    public final void onResult(final TrackInfo pResult) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;

        if (pResult != null) {
            activity.trackInfoArtist = pResult.artist;
            activity.trackInfoAlbum = pResult.album;
            activity.trackInfoYear = pResult.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field is assigned before prepareTrackInfo, resetTrackInfoDialog and showDialog(2)
        // run.
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
