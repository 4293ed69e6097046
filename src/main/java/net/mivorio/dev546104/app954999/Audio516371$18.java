/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and resetting
 * the track info state.
 */
package net.mivorio.dev546104.app954999;

final class Audio516371$18 implements Runnable {

    Audio516371$18(Audio516371 audio516371, AudioItem audioitem) {
        outer = audio516371;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        // Here the refresh comes before the fields are set, while updateTrackInfoLayout below runs
        // after them.
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoLayout();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    final Audio516371 outer;
    final AudioItem item;
}
