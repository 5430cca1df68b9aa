package com.belletix.laguwajibnasionalindonesia;

/**
 * Fallback that shows the track info dialog with only the item's title and description. All other
 * fields are blank.
 */
final class Audio532841ShowTrackInfo implements Runnable {
    final AudioItem item;
    final Audio532841 activity;

    Audio532841ShowTrackInfo(Audio532841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Here the dialog is prepared before the fields are set, whereas in Audio532841TrackInfoCallback it is
        // prepared after the views are updated.
        activity.pendingItem = null;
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
}
