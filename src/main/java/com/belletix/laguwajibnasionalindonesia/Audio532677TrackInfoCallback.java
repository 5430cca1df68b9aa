/*
 * Copies a TrackInfo2 result for the captured item into the Audio532677 activity and opens dialog
 * 2, after removing dialog 3 and stopping the blink. metadataTask and pendingTrackInfoItem are
 * cleared only after showingTrackInfo is set.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532677TrackInfoCallback implements TrackInfoCallback {
    final Audio532677 activity;
    final AudioItem item;

    Audio532677TrackInfoCallback(Audio532677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        activity.removeDialog(3);
        activity.stopBlink();

        activity.trackInfoTitle = item.title;
        // A null result is treated as having no metadata: artist, album and year are blanked,
        // while the title and description still come from the item.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // A new dialog starts at the top.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.metadataTask = null; activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
