/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, and blank
 * artist, album, year and Shoutcast fields.
 */
package net.mivorio.dev546104.app954999;

final class Audio516336$18
        implements Runnable {

    final Audio516336 this$0;
    final AudioItem audioItem;

    Audio516336$18(Audio516336 activity, AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the track-info callback, but here access$5600 runs
        // before the fields are filled instead of after the flag.
        this.this$0.removeDialog(3);
        Audio516336.access$5400(this.this$0);
        Audio516336.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio516336.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
