/*
 * Opens the same track-info dialog without looked-up details: it closes dialog 3, keeps only the
 * item's title and URL, blanks artist, album, genre and comment, and opens dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516331$18 implements Runnable {
    final Audio516331 audio;
    final AudioItem item;

    Audio516331$18(Audio516331 audio516331, AudioItem audioItem) {
        this.audio = audio516331;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio516331.access$5400(this.audio);
        Audio516331.access$5600(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio516331.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
