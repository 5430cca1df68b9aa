/*
 * Passes a stream metadata result for one AudioItem on to Audio532646.showTrackInfo. An error with
 * code -3 or -1 has its message stored in lastBadHtml, and other codes are ignored.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532646MetadataCallback implements MetadataTask2.DialogCallback {

  final Audio532646 outer;
  final AudioItem item;

  Audio532646MetadataCallback(Audio532646 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo2 streamInfo) {
    outer.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String msg, int type) {
    if (type == -3 || type == -1) {
      outer.lastBadHtml = msg;
    }
  }
}
