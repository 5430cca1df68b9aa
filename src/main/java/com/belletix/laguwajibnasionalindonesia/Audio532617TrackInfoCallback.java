package com.belletix.laguwajibnasionalindonesia;

/**
 * Removes dialog 3, fills the info fields and shows dialog 2. A null trackInfo gives empty artist,
 * album and year. Title and description always come from the item.
 */
final class Audio532617TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio532617 activity;
  final AudioItem item;

  Audio532617TrackInfoCallback(Audio532617 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    activity.removeDialog(3);
    activity.metadataTask = null; activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // The flag is set before showDialog(2) runs.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
