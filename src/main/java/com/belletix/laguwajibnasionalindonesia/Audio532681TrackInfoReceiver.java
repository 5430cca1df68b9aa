/*
 * Turns a finished track info lookup into the track info display. It removes dialog 3, stops the
 * blink, and fills the activity's trackInfo fields from the item and the result. It then clears
 * the pending lookup and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532681TrackInfoReceiver implements TrackInfoCallback {

    final Audio532681 audio;
    final AudioItem item;

    Audio532681TrackInfoReceiver(Audio532681 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Null info still opens the dialog, with empty artist, album and year next to the item's title
     * and description.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.removeDialog(3);
        audio.stopBlink();
        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum="";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0 so each new result opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The finished lookup is dropped before dialog 2 opens.
        audio.metadataTask = null; audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
