/*
 * Receives a track-info result and shows it in dialog 2 after removing dialog 3. The title and
 * description come from the item, and artist, album and year come from the result.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532830TrackInfoCallback
   implements TrackInfoCallback
{  final   Audio532830 activity;
   final AudioItem item;
   
   Audio532830TrackInfoCallback(Audio532830 activity, AudioItem item)
   {  this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo)
   {  // Display the track info.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = item.title;
      // A null result still opens the dialog, showing the item's title and description with
      // artist, album and year set to empty strings.
      if (trackInfo != null)
      {  this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      }
      else
      {  this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = item.description;
      
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      
      this.activity.prepareTrackInfoDialog();
      
      this.activity.showDialog(2);
   }
}
