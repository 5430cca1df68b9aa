/*
 * Passes stream metadata results to an Audio532732 screen: a result goes to showTrackInfo, and for
 * error code -3 or -1 the reported html is kept in lastBadHtml.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532732MetadataCallback implements MetadataTask2.DialogCallback {
   
   final Audio532732 activity;
   final AudioItem item;


   Audio532732MetadataCallback(Audio532732 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackInfo2 info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      if(-3 == code || -1 == code) {
         this.activity.lastBadHtml = html;
      }

   }
}
