/*
 * Receives a TrackInfo2 result for one item, fills the track info fields of its Audio532832
 * instance from it, then swaps managed dialog 3 for dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532832TrackInfoCallback implements TrackInfoCallback {
    final Audio532832 outer;

    final AudioItem item;

    Audio532832TrackInfoCallback(Audio532832 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // com.belletix.laguwajibnasionalindonesia.TrackInfoCallback
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2. Artist, album and year then become empty, so only
        // the item's own title and description remain; the shoutcast field is blanked on both
        // paths.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
