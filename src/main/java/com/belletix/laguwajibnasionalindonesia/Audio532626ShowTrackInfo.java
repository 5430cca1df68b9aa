package com.belletix.laguwajibnasionalindonesia;

// Shows the track info dialog for an item without extra track details.
final class Audio532626ShowTrackInfo implements Runnable {

  final Audio532626 activity;
  final AudioItem item;

  Audio532626ShowTrackInfo(Audio532626 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // These are the same steps as the callback with no track info.
    this.activity.removeDialog(3);
    this.activity.metadataTask = null; this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

}
