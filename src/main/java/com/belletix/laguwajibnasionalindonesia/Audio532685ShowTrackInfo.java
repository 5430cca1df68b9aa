/*
 * Runnable that shows Audio532685's track info dialog (2) for one item using only its title and
 * description. It removes dialog 3, calls showTrackTitle, clears the current task and pending
 * item, blanks artist, album, year and shoutcast, and resets the scroll to 0 before showing.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532685ShowTrackInfo implements Runnable {
    final Audio532685 activity;
    final AudioItem item;
    
    Audio532685ShowTrackInfo(final Audio532685 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showTrackTitle();
        this.activity.currentTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
