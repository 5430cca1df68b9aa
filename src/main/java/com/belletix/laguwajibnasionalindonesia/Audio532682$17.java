package com.belletix.laguwajibnasionalindonesia;

final class Audio532682$17 implements TrackInfoCallback {
    final Audio532682 outer;
    final AudioItem item;

    Audio532682$17(Audio532682 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * A null trackInfo still opens the info dialog. Artist, album and comment are blanked, not
     * left over from the previous item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio532682.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoComment = trackInfo.comment;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoComment = "";
        }
        this.outer.infoNote = "";
        this.outer.infoPath = this.item.path;
        Audio532682.access$5100(this.outer);
        // Set before showDialog, after access$5100 has run with the new fields.
        this.outer.trackInfoShown = true;
        Audio532682.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
