/*
 * Callback that, once track info loads, removes dialog 3 and fills the audio's trackInfo fields
 * from the item's title and description and from the loaded info. It then marks showingTrackInfo
 * and shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516333$17 implements LoadCallback {
    final Audio516333 audio;
    final AudioItem item;

    Audio516333$17(Audio516333 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(PlaylistInfo targetInfo) {
        this.audio.removeDialog(3);
        Audio516333.access$5400(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so values from an earlier
        // track are not shown.
        if (targetInfo != null) {
            this.audio.trackInfoArtist = targetInfo.artist;
            this.audio.trackInfoAlbum = targetInfo.album;
            this.audio.trackInfoYear = targetInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio516333.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio516333.access$5600(this.audio);
        this.audio.showDialog(2);
    }
}
