/*
 * Listener tied to an audio and item pair. On error codes -3 or -1 it stores the given string in
 * lastInfoUrl, and on completion it passes the item and result to access$3300.
 */
package net.mivorio.dev546104.app954999;

final class Audio516333$16 implements InfoDownloader.AudioSourceListener {
    final Audio516333 audio;
    final AudioItem item;

    Audio516333$16(Audio516333 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadError(String str, int i) {
        if (i == -3 || i == -1) {
            this.audio.lastInfoUrl = str;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult r) {
        Audio516333.access$3300(this.audio, this.item, r);
    }
}
