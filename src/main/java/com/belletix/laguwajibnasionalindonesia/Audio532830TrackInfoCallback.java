package com.belletix.laguwajibnasionalindonesia;

final class Audio532830TrackInfoCallback
   implements TrackInfoCallback
{  final   Audio532830 this$0;
   final AudioItem val$item;
   
   Audio532830TrackInfoCallback(Audio532830 activity, AudioItem item)
   {  this.this$0 = activity;
      val$item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo)
   {  // Display the track info.
      // Dialog 3 is removed and fields are reset before new values are set, so no value from a
      // previous track remains.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = val$item.title;
      // A null trackInfo gives empty strings rather than nulls, so the views always get text.
      if (trackInfo != null)
      {  this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      }
      else
      {  this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = val$item.description;
      
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      
      // Runs after the fields and views are updated, and before dialog 2 is shown.
      this.this$0.prepareTrackInfoDialog();
      
      this.this$0.showDialog(2);
   }
}
