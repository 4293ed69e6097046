/*
 * Callback for one stream-info fetch, bound to an Audio515969 instance and an AudioItem. Success
 * hands both, with the fetched StreamInfo, to Audio515969.access$3300.
 */
package net.mivorio.dev546104.app954999;

final class Audio515969$16 implements StreamInfoFetcher.DownloadCallback {
    final Audio515969 activity;
    final AudioItem item;

    Audio515969$16(final Audio515969 aActivity, final AudioItem aItem) {
        activity = aActivity;
        item = aItem;
    }

    @Override
    public final void onError(final String html, final int pException) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml; any other code is ignored.
        if (pException == -1 || pException == -3) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onSuccess(final StreamInfo pStreamInfo) {
        Audio515969.access$3300(activity, item, pStreamInfo);
    }
}
