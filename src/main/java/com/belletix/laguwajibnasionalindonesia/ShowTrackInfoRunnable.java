package com.belletix.laguwajibnasionalindonesia;

/**
 * Shows only the item's title and description. Unlike TrackInfoLoadCallback, updateWakeLock() runs
 * before showingTrackInfo is set.
 */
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
        activity.removeTrackInfo();
        
        activity.updateWakeLock();
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfo();
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
