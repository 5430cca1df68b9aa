package com.belletix.laguwajibnasionalindonesia;

final class Audio532674$18
  implements Runnable
{
  final Audio532674 outer;
  final AudioItem item;

  Audio532674$18(Audio532674 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same end state as a null trackInfo in Audio532674$17, except access$5500 runs before the
    // fields are set.
    outer.removeDialog(3);
    Audio532674.access$5300(outer);
    Audio532674.access$5500(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackPath = item.path;
    Audio532674.access$5100(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
