/*
 * Callback for one stream-info download, tied to a single activity and track. A successful
 * download passes the info to showTrackInfo, and status codes -3 and -1 store the message as the
 * activity's trackInfoError.
 */
package net.mivorio.dev546104.app954999;

final class Audio516339$16 implements StreamInfoTask.DownloadCallback {
    Audio516339$16(Audio516339 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDownloaded(StreamInfo streamInfo) {
        Audio516339.showTrackInfo(audio, item, streamInfo);
    }

    @Override
    public void onStatus(String statusMsg, int statusCode) {

        switch (statusCode) {
        case -3:
        case -1:
            audio.trackInfoError = statusMsg;
            break;

        // Any other status code is ignored.
        default:
            break;
        }
    }

    final Audio516339 audio;
    final AudioItem item;
}
