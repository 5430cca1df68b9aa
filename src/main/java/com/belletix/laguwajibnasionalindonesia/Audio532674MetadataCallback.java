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
  public final void onError(String choice, int which)
  {
    // Only which values -3 and -1 store the choice; any other value leaves lastBadHtml
    // unchanged.
    if ((which != -3) && (which != -1)) {
      return;
    }
    outer.lastBadHtml = choice;
  }
}
