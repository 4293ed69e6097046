/*
 * Listens to one metadata fetch for an AudioItem of an Audio516336 activity, sending stream info
 * back through the activity and recording the URL on two error codes.
 */
package net.mivorio.dev546104.app954999;

final class Audio516336$16
        implements MetadataFetchTask.AudioSourceListener
{
    final Audio516336 this$0;
    final AudioItem audioItem;

    Audio516336$16(Audio516336 activity, AudioItem item) {
        this$0 = activity;
        audioItem = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo stream_info) {
        Audio516336.access$3300(this.this$0, this.audioItem, stream_info);
    }
}
