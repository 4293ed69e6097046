/*
 * When the info lookup finishes, closes dialog 3, fills the track-info fields from the item's
 * title and URL and from the returned artist, album and genre, and then opens dialog 2; a null
 * info leaves those three fields empty.
 */
package net.mivorio.dev546104.app954999;

final class Audio516331$17 implements LoadCallback {
    final Audio516331 audio;
    final AudioItem item;

    Audio516331$17(Audio516331 audio516331, AudioItem audioItem) {
        this.audio = audio516331;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(PlaylistInfo info) {
        this.audio.removeDialog(3);
        Audio516331.access$5400(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = info != null ? info.artist : "";
        this.audio.infoAlbum = info != null ? info.album : "";
        this.audio.infoGenre = info != null ? info.genre : "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio516331.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        Audio516331.access$5600(this.audio);
        this.audio.showDialog(2);
    }
}
