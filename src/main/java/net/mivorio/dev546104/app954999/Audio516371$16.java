/*
 * Download callback for one AudioItem that shows the stream info on success and, for two error
 * codes, keeps the failing HTML on the outer object.
 */
package net.mivorio.dev546104.app954999;

final class Audio516371$16 implements StreamInfoDownloader.DownloadCallback {

    Audio516371$16(Audio516371 audio516371, AudioItem audioitem) {
        outer = audio516371;
        item = audioitem;
    }

    @Override
    public final void onFailure(String html, int errorType) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other failure leaves the earlier
        // value in place.
        if (errorType == -3 || errorType == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onSuccess(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    final Audio516371 outer;
    final AudioItem item;
}
