/*
 * Runnable that removes dialog 3, sets the trackInfo fields from only the item's title and
 * description with every other field empty, marks showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516333$18 implements Runnable {
    final Audio516333 audio;
    final AudioItem item;

    Audio516333$18(Audio516333 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio516333.access$5400(this.audio);
        Audio516333.access$5600(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio516333.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
