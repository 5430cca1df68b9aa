package com.belletix.laguwajibnasionalindonesia;

/**
 * Fallback with empty artist, album and year. Title and description come from the item.
 */
final class Audio532617ShowTrackInfo
  implements Runnable
{
  final Audio532617 activity;
  final AudioItem item;

  Audio532617ShowTrackInfo(Audio532617 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.metadataTask = null; activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
