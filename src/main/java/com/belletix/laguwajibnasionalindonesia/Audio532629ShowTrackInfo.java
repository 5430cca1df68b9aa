/*
 * Shows dialog 2 on Audio532629 for an item with only its title and description, after removing
 * dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532629ShowTrackInfo implements Runnable {
    final AudioItem item;
    final Audio532629 activity;

    Audio532629ShowTrackInfo(Audio532629 activity, AudioItem audioItem)
    {
        this.activity =  activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so the new item's text starts at the top rather than at an earlier scroll
        // position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
