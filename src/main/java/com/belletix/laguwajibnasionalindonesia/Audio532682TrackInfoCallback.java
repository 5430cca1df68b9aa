package com.belletix.laguwajibnasionalindonesia;

final class Audio532682TrackInfoCallback implements TrackInfoCallback {
    final Audio532682 outer;
    final AudioItem item;

    Audio532682TrackInfoCallback(Audio532682 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * A null trackInfo still opens the info dialog. Artist, album and year are blanked, not
     * left over from the previous item.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoNote = "";
        this.outer.infoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog, after trackInfoScrollY is reset for the new fields.
        this.outer.trackInfoShown = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
