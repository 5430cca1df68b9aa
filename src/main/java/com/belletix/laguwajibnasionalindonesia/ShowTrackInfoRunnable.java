/*
 * Shows track info built from the item alone: it sets the activity's title and description, leaves
 * artist, album, year and shoutcast empty, resets the scroll, clears the pending task and item,
 * closes dialog 3 and opens dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio532719   activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio532719 actv, final AudioItem itm) {
        super();
        activity = actv;
        item = itm;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
