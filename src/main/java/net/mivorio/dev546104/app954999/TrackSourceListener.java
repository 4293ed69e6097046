/*
 * Listener for one item's audio source that records the content URI on certain status codes and
 * passes stream metadata to the owner's track info display.
 */
package net.mivorio.dev546104.app954999;

final class TrackSourceListener implements AudioSourceListener {
    final Audio516357 owner;
    final AudioItem item;

    TrackSourceListener(final Audio516357 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(final String contentUri, final int statusCode) {
        // Only codes -3 and -1 store the URI in lastBadHtml; any other code is ignored.
        if((statusCode == -3) || (statusCode == -1)) {
            owner.lastBadHtml = contentUri;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo metadata) {
        Audio516357.showTrackInfo(owner, item, metadata);
    }
}
