/*
 * Forwards the outcome of a MetadataTask2 lookup to the Audio532675 activity, together with the
 * item captured at construction.
 */
package com.belletix.laguwajibnasionalindonesia;

/**
 * Callback for MetadataTask2. Track info goes to showTrackInfo together with the captured item.
 */
final class Audio532675MetadataCallback implements MetadataTask2.DialogCallback {
   final Audio532675 activity;
   final AudioItem item;

   Audio532675MetadataCallback(Audio532675 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackInfo2 info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Codes -3 and -1 both store the message in lastBadHtml; any other code falls to the empty
      // default and leaves it unchanged.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = message;
      default:
      }
   }
}
