/*
 * Runnable that swaps progress dialog 3 for track-info dialog 2 on an Audio532732 activity. It
 * fills every field the dialog reads from the bound item alone.
 */
package com.belletix.laguwajibnasionalindonesia;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Audio532732ShowTrackInfo implements Runnable {
   
   final Audio532732 activity;
   final AudioItem item;


   Audio532732ShowTrackInfo(Audio532732 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // The task and item are cleared so the fetch counts as finished before the result dialog
      // appears.
      this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;

      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The text is replaced, so the dialog opens scrolled to its top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
