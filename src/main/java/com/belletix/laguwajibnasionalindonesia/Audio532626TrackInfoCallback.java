package com.belletix.laguwajibnasionalindonesia;

/**
 * Fills the track info fields for the item and shows dialog 2 after removing dialog 3.
 */
final class Audio532626TrackInfoCallback implements TrackInfoCallback {

  final Audio532626 this$0;
  final AudioItem val$item;

  Audio532626TrackInfoCallback(Audio532626 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null; this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no track info, artist, album and year are set to empty strings instead of keeping
    // earlier values.
    if (trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
    } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // The fields are all set before the dialog shows, so it shows this item.
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }

}
