/*
 * Shows the tag lookup result for one item in Audio532685's track info dialog (2), after removing
 * dialog 3 and calling showTrackTitle. Title and description always come from the item; artist,
 * album and year come from trackInfo, or are blanked when it is null, so an earlier item's values
 * never remain.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532685TrackInfoCallback implements TrackInfoCallback {
    final Audio532685 activity;
    final AudioItem item;
    
    Audio532685TrackInfoCallback(final Audio532685 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.activity.removeDialog(3);
        this.activity.showTrackTitle();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Fetch state is cleared only after every field is filled, just before dialog 2 is shown.
        this.activity.currentTask = null; this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
