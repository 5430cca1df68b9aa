/*
 * Shows tag data for an item in Audio532670's track info dialog. Title and description come from
 * the item; artist, album and year come from the result. The task and pending item are dropped
 * just before dialog 2 is shown.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532670TrackInfoCallback implements TrackInfoCallback{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo){
        activity.removeDialog(3);
        this.activity.showBlinkingTrackText();
        this.activity.trackInfoTitle = item.title;
        // A null result still opens the dialog with the three tag fields empty, so a failed read
        // shows the item's own text.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

    final Audio532670 activity;
    final AudioItem item;

    Audio532670TrackInfoCallback(final Audio532670 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
