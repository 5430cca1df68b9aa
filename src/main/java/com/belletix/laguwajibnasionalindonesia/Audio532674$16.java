package com.belletix.laguwajibnasionalindonesia;

final class Audio532674$16
  implements ShoutcastTask.DialogCallback
{
  final Audio532674 outer;
  final AudioItem item;

  Audio532674$16(Audio532674 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(StreamMetadata metadata)
  {
    Audio532674.access$3300(outer, item, metadata);
  }
  
  @Override
  public final void onChoiceSelected(String choice, int which)
  {
    // Only which values -3 and -1 store the choice; any other value leaves selectedChoice
    // unchanged.
    if ((which != -3) && (which != -1)) {
      return;
    }
    outer.selectedChoice = choice;
  }
}
