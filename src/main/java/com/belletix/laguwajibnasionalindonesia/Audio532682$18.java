package com.belletix.laguwajibnasionalindonesia;

final class Audio532682$18 implements Runnable {
    final Audio532682 outer;
    final AudioItem item;

    Audio532682$18(Audio532682 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * Sets the same fields as the callback with null trackInfo. Here, though, access$5500 runs
     * before the fields are set instead of after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio532682.access$5300(this.outer);
        Audio532682.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoNote = "";
        this.outer.infoPath = this.item.path;
        Audio532682.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
