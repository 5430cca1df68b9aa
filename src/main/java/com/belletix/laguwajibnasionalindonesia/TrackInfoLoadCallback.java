/*
 * Takes one TrackInfo2 result for an item, fills the activity's track-info fields, then closes
 * dialog 3 and opens dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio532719   activity;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio532719 actv, final AudioItem itm) {
        super();
        activity = actv;
        item = itm;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        activity.removeDialog(3);
        // The pending task and item are cleared first, since this result ends that request.
        activity.pendingTask = null; activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, as ShowTrackInfoRunnable does, so the
        // dialog still opens with the item's title and description.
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
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
