/*
 * Turns a finished track info lookup into dialog state on Audio532626. It removes dialog 3, clears
 * metadataTask and gettingTrackInfo, and copies the item's title and description and the lookup's
 * artist, album and year before showing dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532626TrackInfoCallback implements TrackInfoCallback {

  final Audio532626 activity;
  final AudioItem item;

  Audio532626TrackInfoCallback(Audio532626 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo) {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null; this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    // With no result, the three fields become empty rather than keeping an earlier item's values.
    if (trackInfo != null) {
        this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
    } else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
    }
    // Shoutcast text is always blank on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields are all set before the dialog shows, so it shows this item.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

}
