/*
 * Shows Audio532670's track info dialog from the item alone. It removes dialog 3, calls
 * showBlinkingTrackText and drops the running task and pending item. It then fills title and
 * description, empties artist, album, year and stream text, scrolls to the top and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532670ShowTrackInfo
    implements Runnable{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.showBlinkingTrackText();
        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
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

    final Audio532670 activity;
    final AudioItem item;

    Audio532670ShowTrackInfo(final Audio532670 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
