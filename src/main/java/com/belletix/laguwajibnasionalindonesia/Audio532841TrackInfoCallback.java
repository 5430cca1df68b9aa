/*
 * Loads a finished track-info lookup for one AudioItem into the activity's display fields, clears
 * the task and pending item, and replaces dialog 3 with dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532841TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio532841 activity;

    Audio532841TrackInfoCallback(Audio532841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year fall back to empty strings; title and
        // description always come from the item, and shoutcast is always blank.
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
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
