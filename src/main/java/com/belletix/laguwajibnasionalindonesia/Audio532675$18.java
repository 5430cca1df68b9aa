package com.belletix.laguwajibnasionalindonesia;

/**
 * Fills in only title and location from the item and blanks the rest, then shows dialog 2.
 */
final class Audio532675$18 implements Runnable {
   final Audio532675 this$0;
   final AudioItem val$a;

   Audio532675$18(Audio532675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio532675.access$5300(this.this$0);
      // Runs before the fields are filled and before trackInfoReady is set.
      Audio532675.access$5500(this.this$0);
      this.this$0.trackTitle = this.val$a.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackComment = "";
      this.this$0.trackLocation = this.val$a.location;
      Audio532675.access$5100(this.this$0);
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
