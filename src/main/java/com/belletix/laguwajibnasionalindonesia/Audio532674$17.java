package com.belletix.laguwajibnasionalindonesia;

final class Audio532674$17
  implements TrackInfoCallback
{
  final Audio532674 outer;
  final AudioItem item;

  Audio532674$17(Audio532674 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    Audio532674.access$5300(outer);
    outer.trackTitle = item.title;
    // A null trackInfo still opens dialog 2, with artist, album and genre empty. Title and path
    // always come from item.
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackGenre = trackInfo.genre;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackPath = item.path;
    Audio532674.access$5100(outer);
    outer.trackInfoReady = true;
    Audio532674.access$5500(outer);
    outer.showDialog(2);
  }
}
