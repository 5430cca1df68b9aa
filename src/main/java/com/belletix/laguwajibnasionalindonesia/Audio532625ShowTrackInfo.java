/*
 * Closes dialog 3, clears the pending task fields, fills the activity's track info from the item
 * alone and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532625ShowTrackInfo implements Runnable {
    final Audio532625 audio;
    final AudioItem item;

    Audio532625ShowTrackInfo(Audio532625 audioArg,AudioItem itemArg){
        audio = audioArg;
        item = itemArg;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.gettingTrackInfo = null;

        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast stay blank, since this path has no fetched track info
        // to draw on.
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
