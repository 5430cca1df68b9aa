/*
 * Handles a track-info lookup result for one AudioItem by closing dialog 3, filling the
 * Audio532674 track fields and opening dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532674TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio532674 outer;
  final AudioItem item;

  Audio532674TrackInfoCallback(Audio532674 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    outer.removeDialog(3);
    // Both trackInfoTask and, further down, pendingTrackItem are cleared on every result.
    outer.trackInfoTask = null;
    outer.trackTitle = item.title;
    // A null trackInfo still opens dialog 2, with artist, album and year empty. Title and description
    // always come from item.
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // trackComment is blanked on both paths, so nothing from trackInfo reaches it.
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.trackInfoReady = true;
    outer.pendingTrackItem = null;
    // All fields are set before this call, so dialog 2 shows this result.
    outer.showDialog(2);
  }
}
