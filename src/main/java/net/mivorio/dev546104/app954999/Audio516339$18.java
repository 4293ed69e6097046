/*
 * Runnable that shows track info from the item alone, without tags. It closes dialog 3, resets and
 * refreshes the state, fills the title and description with the other fields blank, marks the info
 * as shown and opens dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516339$18 implements Runnable {
    Audio516339$18(Audio516339 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {

        audio.removeDialog(3);

        Audio516339.resetTrackInfo(audio);

        Audio516339.refreshShowingState(audio);
        audio.infoTitle = item.title;

        audio.infoArtist = "";

        audio.infoAlbum = "";

        audio.infoYear = "";

        audio.infoComment = "";

        audio.infoDescription = item.description;

        Audio516339.refreshTrackInfoFields(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    final Audio516339 audio;
    final AudioItem item;
}
