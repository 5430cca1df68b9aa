package com.belletix.laguwajibnasionalindonesia;

/**
 * Fills in only title and location from the item and blanks the rest, then shows dialog 2.
 */
final class Audio532675ShowTrackInfo implements Runnable {
   final Audio532675 this$0;
   final AudioItem val$a;

   Audio532675ShowTrackInfo(Audio532675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.stopBlinking();
      // Runs before the fields are filled and before showingTrackInfo is set.
      this.this$0.pendingTask = null; this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
