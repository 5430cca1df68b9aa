package com.belletix.laguwajibnasionalindonesia;

/**
 * Fallback that shows dialog 2 with only the item's title and description; every other field is
 * blank.
 */
final class Audio532830ShowTrackInfo
   implements Runnable
{  final   Audio532830 this$0;
   final AudioItem val$item;
   
   Audio532830ShowTrackInfo(Audio532830 activity, AudioItem item)
   {  this.this$0 = activity;
      val$item = item;
   }
   
   @Override
   public final void run()
   {  // Display the default track info.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      // Fields are set after prepareTrackInfoDialog(), and updateTrackInfoViews() then pushes them
      // to the views.
      this.this$0.trackInfoTitle = val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
