/*
 * Replaces the track info dialog with a filled-in one: it closes dialog 3, resets the outer track
 * info state, takes title and description from the item and artist, album and year from the
 * result, then rebuilds the view and shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516371$17 implements TrackInfoCallback {

    Audio516371$17(Audio516371 audio516371, AudioItem audioitem) {
        outer = audio516371;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if(track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled before the layout update and refresh, so the shown dialog reflects
        // them.
        outer.updateTrackInfoLayout();
        outer.trackInfoShowing = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }

    final Audio516371 outer;
    final AudioItem item;
}
