/*
 * Callback for a track-info lookup on one AudioItem: it closes dialog 3, fills the activity's
 * track-info fields and then shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516336$17
        implements TrackInfoCallback {
    final Audio516336 this$0;
    final AudioItem audioItem;

    Audio516336$17(Audio516336 activity, AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio516336.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog. Artist, album and year are blank, while title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared every time, so nothing is kept from an earlier stream.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio516336.access$5100(this.this$0);
        // Set after all fields are filled and before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audio516336.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }
}
