/*
 * Receives a stream-info download and hands the item and result to showTrackInfo. On error types
 * -3 or -1 it keeps the raw output in lastBadHtml.
 */
package net.mivorio.dev546104.app954999;

final class Audio516372StreamInfoCallback implements StreamInfoTask.DownloadCallback {
  final AudioItem item;
  final Audio516372 outer;

  Audio516372StreamInfoCallback(Audio516372 audio516372, AudioItem item) {
    outer = audio516372;
    this.item = item;
  }

  @Override
  public final void onError(String output, int errorType) {
    if ((errorType == -3) || (errorType == -1)) {
      this.outer.lastBadHtml = output;
    }
  }

  @Override
  public final void onResult(StreamInfo result) {
    outer.showTrackInfo(item, result);
  }
}
