/*
 * Takes fetched track details for one AudioItem into Audio532646. The pending task and item are
 * cleared, dialog 3 is removed, and title and description come from the item. Artist, album and
 * year come from the TrackInfo2, or are emptied when it is null. The scroll offset is reset before
 * dialog 2 is shown.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532646TrackInfoCallback implements TrackInfoCallback {
    
    final Audio532646 outer;
    final AudioItem item;
    
    Audio532646TrackInfoCallback(Audio532646 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackTitle = item.title;
        if (ti != null) {
            outer.trackArtist = ti.artist;
            outer.trackAlbum = ti.album;
            outer.trackYear = ti.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
