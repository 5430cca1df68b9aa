package com.belletix.laguwajibnasionalindonesia;

/**
 * Callback tied to one item. Metadata goes to the activity's track-info display.
 */
final class Audio532830MetadataCallback implements MetadataTask2.DialogCallback

{  final Audio532830 activity;
   final AudioItem item;
   
   Audio532830MetadataCallback(Audio532830 activity, AudioItem item)
   {  this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackInfo2 metadata)
   {  this.activity.showTrackInfo(item, metadata);
   }
   
   @Override
   public final void onError(String s, int errorCode)
   {  // Keep track of the URL that failed with one of these error codes.
      // Any other error code leaves lastBadUrl unchanged, so it keeps the last URL recorded.
      if (errorCode == -3 || errorCode == -1)
      {  this.activity.lastBadUrl = s;
      }
   }
}
