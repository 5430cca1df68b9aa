/*
 * Keeps the activity and item until a metadata request ends, then passes the result to
 * showTrackInfo or, on some errors, saves the HTML.
 */
package com.belletix.laguwajibnasionalindonesia;

// Receives the stream metadata of an item and shows its track info.
final class Audio532626MetadataCallback implements MetadataTask2.DialogCallback {

  final Audio532626 activity;
  final AudioItem item;

  Audio532626MetadataCallback(Audio532626 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo2 streamMetadata) {
    this.activity.showTrackInfo(this.item, streamMetadata);
  }

  @Override
  public final void onError(String string, int i) {
    // Codes other than -3 and -1 fall into the empty branch and are ignored.
    if (i != -3 && i != -1)
      {
    }
    else
      {
        this.activity.lastBadHtml = string;
      }
  }

}
