package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio532838 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio532838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo gives empty artist, album
        // and year, while title and description always come from the item.
        this.audio.removeDialog(3);
        Audio532838.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio532838.updateTrackInfo(this.audio);
        // showingTrackInfo is set before the dialog opens.
        this.audio.showingTrackInfo = true;
        Audio532838.resetTrackInfoLookup(this.audio);
        this.audio.showDialog(2);
    }
}
