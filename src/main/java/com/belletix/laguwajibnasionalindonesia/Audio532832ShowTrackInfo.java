/*
 * Runnable that opens the track info dialog of an Audio532832 instance for one item that has no
 * fetched metadata. It drops managed dialog 3, clears the pending task and item, keeps only the
 * item's title and description, blanks the other fields and opens dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532832ShowTrackInfo implements Runnable {
    final Audio532832 outer;

    final AudioItem item;

    Audio532832ShowTrackInfo(Audio532832 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
