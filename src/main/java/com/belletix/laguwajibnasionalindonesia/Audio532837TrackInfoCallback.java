/*
 * Receives the result of a track-info lookup for one AudioItem, loads it into the owner's display
 * fields, and then switches from dialog 3 to dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532837TrackInfoCallback implements TrackInfoCallback {

    final Audio532837 owner;
    final AudioItem item;

    Audio532837TrackInfoCallback(final Audio532837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoLoader = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year as empty strings; a
        // non-null result's values are copied as they are, even if they are null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.scrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(2);
    }


}
