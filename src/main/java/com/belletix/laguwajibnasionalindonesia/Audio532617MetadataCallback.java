package com.belletix.laguwajibnasionalindonesia;

/**
 * Metadata callback that forwards results to the activity for this item.
 */
final class Audio532617MetadataCallback
  implements MetadataTask2.DialogCallback
{
  final Audio532617 activity;
  final AudioItem item;

  Audio532617MetadataCallback(Audio532617 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo2 trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }

  /**
   * Other failure codes leave lastBadHtml untouched, so any earlier message stays in place.
   */
  @Override
  public final void onError(String message, int code)
  {
    // only failure codes -3 and -1 keep the message
    if (code != -3 && code != -1) {
      return;
    }
    activity.lastBadHtml = message;
  }
}
