package com.belletix.laguwajibnasionalindonesia;

/**
 * Closes dialog 3 and opens dialog 2 with the loaded details. A null trackInfo yields empty
 * strings, not nulls.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio532719   activity;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio532719 actv, final AudioItem itm) {
        super();
        activity = actv;
        item = itm;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.removeTrackInfo();

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfo();
        
        // The flag is set before updateWakeLock() so that call sees the new value.
        activity.showingTrackInfo = true;
        activity.updateWakeLock();
        activity.showDialog(2);
    }
}
