/*
 * Runnable that shows Audio532677 track info for an item with no looked-up metadata. After
 * removing dialog 3 and stopping the blink, it clears metadataTask and pendingTrackInfoItem,
 * copies the item's title and description, blanks the other fields, resets the scroll and shows
 * dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532677ShowTrackInfo implements Runnable {
    final Audio532677 activity;
    final AudioItem item;

    Audio532677ShowTrackInfo(Audio532677 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlink();

        activity.metadataTask = null; activity.pendingTrackInfoItem = null;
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
