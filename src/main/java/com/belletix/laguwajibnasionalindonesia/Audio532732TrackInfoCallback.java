/*
 * Receives a track metadata result for an Audio532732 screen. It ends the pending lookup, fills
 * the screen's track info fields from the item and the result, and opens the track info dialog.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532732TrackInfoCallback implements TrackInfoCallback {
   
   final Audio532732 activity;
   final AudioItem item;


   Audio532732TrackInfoCallback(Audio532732 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      
      this.activity.removeDialog(3);
      // Clearing the task and item marks the lookup as finished.
      this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;

      this.activity.trackInfoTitle = this.item.title;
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
      // Set to zero so the new text opens at its top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
