/*
 * Shows track info for an item without any lookup: it clears the pending task, takes title and
 * description from the item, blanks artist, album, year and shoutcast, resets the scroll, and
 * swaps dialog 3 for dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoShowRunnable implements Runnable {
    final Audio532838 audio;
    final AudioItem item;

    TrackInfoShowRunnable(Audio532838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
