package com.belletix.laguwajibnasionalindonesia;

/**
 * Removes dialog 3, fills the info fields and shows dialog 2. A null trackInfo gives empty artist,
 * album and year. Title and description always come from the item.
 */
final class Audio532617$17
  implements TrackInfoCallback
{
  final Audio532617 activity;
  final AudioItem item;

  Audio532617$17(Audio532617 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio532617.access$5300(activity);
    activity.infoTitle = item.title;
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audio532617.access$5100(activity);
    // The flag is set before access$5500 and showDialog(2) run.
    activity.trackInfoShown = true;
    Audio532617.access$5500(activity);
    activity.showDialog(2);
  }
}
