/*
 * Receives the result of a track-info lookup for one AudioItem and fills the track-info fields of
 * Audio532838 from the item and the returned TrackInfo2. It then clears the pending task, marks
 * the info as showing and swaps dialog 3 for dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532838TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio532838 audio;
    final AudioItem item;

    Audio532838TrackInfoLoadCallback(Audio532838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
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
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
