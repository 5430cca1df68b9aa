/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532837ShowTrackInfo implements Runnable {

    final Audio532837 owner;
    final AudioItem item;

    Audio532837ShowTrackInfo(final Audio532837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoLoader = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll resets to 0 and every display field is rewritten before showDialog(2), so no
        // value from an earlier track carries over.
        this.owner.scrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }


}
