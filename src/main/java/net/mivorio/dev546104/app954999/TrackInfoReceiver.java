/*
 * Callback that takes looked-up track info, fills the owner's fields from it and from the item,
 * refreshes them and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio516357 owner;
    final AudioItem item;

    TrackInfoReceiver(final Audio516357 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Audio516357.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio516357.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // Unlike TrackInfoFallback, the state reset here comes after the fields are refreshed.
        Audio516357.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}
