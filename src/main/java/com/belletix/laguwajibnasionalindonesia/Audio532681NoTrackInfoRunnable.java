package com.belletix.laguwajibnasionalindonesia;

final class Audio532681NoTrackInfoRunnable implements Runnable {

    final Audio532681 audio;
    final AudioItem item;

    Audio532681NoTrackInfoRunnable(Audio532681 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same result as TrackInfoReceiver with null info, but the pending lookup is cleared
     * before the fields are filled rather than after.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlink();
        audio.metadataTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
