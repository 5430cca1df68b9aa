/*
 * Receives a TrackInfo2 result for the captured item and moves it into the Audio532675 activity's
 * track info fields, after removing dialog 3 and stopping the blink. It then marks the info as
 * showing, clears the pending lookup and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532675TrackInfoCallback implements TrackInfoCallback {
   final Audio532675 activity;
   final AudioItem item;

   Audio532675TrackInfoCallback(Audio532675 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.activity.removeDialog(3);
      this.activity.stopBlinking();
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the display: artist, album and year become empty strings, while
      // the title and description come from the item as usual.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // Set before the pending lookup is cleared, unlike the Runnable in $18.
      this.activity.showingTrackInfo = true;
      this.activity.pendingTask = null; this.activity.pendingItem = null;
      this.activity.showDialog(2);
   }
}
