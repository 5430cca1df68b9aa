package com.belletix.laguwajibnasionalindonesia;

/**
 * Fallback with empty artist, album and year. Unlike Audio532617$17, access$5500 runs here before
 * the fields and the flag are set.
 */
final class Audio532617$18
  implements Runnable
{
  final Audio532617 activity;
  final AudioItem item;

  Audio532617$18(Audio532617 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio532617.access$5300(activity);
    Audio532617.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;

    Audio532617.access$5100(activity);
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
