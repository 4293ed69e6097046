/*
 * Runnable that fills the owner's track details with only the item's title and description, blanks
 * every other field, refreshes them and shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev546104.app954999;

final class TrackInfoFallback implements Runnable {
    final Audio516357 owner;
    final AudioItem item;

    TrackInfoFallback(final Audio516357 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio516357.clearTrackInfo(owner);
        Audio516357.resetTrackInfoState(owner);
        owner.infoTitle = item.title;
        // Empty strings rather than null are stored for the fields this fallback has no data for.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio516357.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
