/*
 * Runs when a track info lookup for one item ends. It stores that item's title and description,
 * plus the result's artist, album and year, on Audio532629, then shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532629TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio532629 activity;

    Audio532629TrackInfoCallback(Audio532629 activity, AudioItem audioItem)
    {
        this.activity =  activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle =  item.title;
        // A null result leaves the three fields empty rather than holding values from a previous
        // item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Shown last so the dialog reads the fields just set.
        activity.showDialog(2);
    }
}
