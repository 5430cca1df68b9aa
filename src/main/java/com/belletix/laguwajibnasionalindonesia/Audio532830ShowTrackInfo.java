/*
 * Shows track info that needs no lookup: it removes dialog 3, resets and prepares the track-info
 * fields, fills title and description from the item, sets the flag, and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532830ShowTrackInfo
   implements Runnable
{  final   Audio532830 activity;
   final AudioItem item;
   
   Audio532830ShowTrackInfo(Audio532830 activity, AudioItem item)
   {  this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void run()
   {  // Display the default track info.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = item.title;
      // The other fields are set to empty strings, so no earlier track's artist, album, year or
      // shoutcast value carries over.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
