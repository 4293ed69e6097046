/*
 * Runs the same fill-and-show steps as the track-info callback but without any TrackInfo. The
 * title and description come from the item, and every other field is blanked before dialog 2
 * opens.
 */
package net.mivorio.dev546104.app954999;

final class Audio516372TrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio516372 outer;

  Audio516372TrackInfoRunnable(Audio516372 audio516372, AudioItem item) {
    outer = audio516372;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.dismissTrackInfoProgress();
    outer.trackInfoTitle = this.item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.beginTrackInfoUpdate();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
