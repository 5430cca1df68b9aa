/*
 * Receives MetadataTask2 results for one AudioItem. Metadata goes to the owning Audio532674's
 * showTrackInfo with the item captured at construction, and certain error codes save the html on
 * it.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532674MetadataCallback
  implements MetadataTask2.DialogCallback
{
  final Audio532674 outer;
  final AudioItem item;

  Audio532674MetadataCallback(Audio532674 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo2 metadata)
  {
    outer.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the html; any other code leaves lastBadHtml
    // unchanged.
    if ((code != -3) && (code != -1)) {
      return;
    }
    outer.lastBadHtml = html;
  }
}
