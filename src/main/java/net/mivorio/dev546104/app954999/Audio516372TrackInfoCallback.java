/*
 * Fills the outer object's track-info fields and opens dialog 2. It closes dialog 3, clears old
 * values, takes the title and description from the item, and takes artist, album and year from the
 * TrackInfo.
 */
package net.mivorio.dev546104.app954999;

final class Audio516372TrackInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio516372 outer;

  Audio516372TrackInfoCallback(Audio516372 audio516372, AudioItem item) {
    outer = audio516372;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = this.item.title;
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.beginTrackInfoUpdate();
    outer.showingTrackInfo = true;
    outer.dismissTrackInfoProgress();
    outer.showDialog(2);
  }
}
