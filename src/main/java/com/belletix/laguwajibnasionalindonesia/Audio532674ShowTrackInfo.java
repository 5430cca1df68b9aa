package com.belletix.laguwajibnasionalindonesia;

final class Audio532674ShowTrackInfo
  implements Runnable
{
  final Audio532674 outer;
  final AudioItem item;

  Audio532674ShowTrackInfo(Audio532674 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same end state as a null trackInfo in Audio532674TrackInfoCallback, except pendingTrackItem is cleared before
    // the fields are set.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackItem = null;
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
