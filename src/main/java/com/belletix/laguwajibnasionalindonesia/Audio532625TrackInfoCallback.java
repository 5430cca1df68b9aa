/*
 * When a track info lookup for one item ends, this removes dialog 3 and clears the lookup state on
 * Audio532625, fills its track info fields, then shows dialog 2 with them.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532625TrackInfoCallback implements TrackInfoCallback {
    final Audio532625 audio;

    final AudioItem item;

    Audio532625TrackInfoCallback(Audio532625 audioArg,AudioItem itemArg){
        audio = audioArg;
        item = itemArg;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.gettingTrackInfo = null;

        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
