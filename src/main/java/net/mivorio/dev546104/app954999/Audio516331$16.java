/*
 * Listener bound to one Audio516331 and one AudioItem: a path result is stored as the activity's
 * localPath only for codes -3 and -1, and a finished download is passed back to the activity along
 * with the item.
 */
package net.mivorio.dev546104.app954999;

final class Audio516331$16 implements MetadataFetchTask.AudioSourceListener {
    final Audio516331 audio;
    final AudioItem item;

    Audio516331$16(Audio516331 audio516331, AudioItem audioItem) {
        this.audio = audio516331;
        this.item = audioItem;
    }

    @Override
    public final void onPathResult(String result, int code) {
        if (code == -3 || code == -1) {
            this.audio.localPath = result;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio516331.access$3300(this.audio, this.item, result);
    }
}
