package com.belletix.laguwajibnasionalindonesia;

// Shows the track info dialog for an item without extra track details.
final class Audio532626ShowTrackInfo implements Runnable {

  final Audio532626 this$0;
  final AudioItem val$item;

  Audio532626ShowTrackInfo(Audio532626 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run() {
    // These are the same steps as the callback with no track info.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null; this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }

}
