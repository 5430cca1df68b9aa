/*
 * Runnable that opens the Audio532675 track info for an item with no looked-up metadata. It
 * removes dialog 3 and stops the blink, then copies the item's title and description and blanks
 * artist, album, year and shoutcast text. Finally it resets the scroll and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532675ShowTrackInfo implements Runnable {
   final Audio532675 activity;
   final AudioItem item;

   Audio532675ShowTrackInfo(Audio532675 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.stopBlinking();
      // Runs before the fields are filled and before showingTrackInfo is set.
      this.activity.pendingTask = null; this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
