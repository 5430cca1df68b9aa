package com.belletix.laguwajibnasionalindonesia;

final class Audio532682ShowTrackInfo implements Runnable {
    final Audio532682 outer;
    final AudioItem item;

    Audio532682ShowTrackInfo(Audio532682 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * Sets the same fields as the callback with null trackInfo. Here, though, pendingItem is cleared
     * before the fields are set instead of after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoNote = "";
        this.outer.infoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
