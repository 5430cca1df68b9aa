/*
 * Receives the fetched details for one AudioItem and moves them into the Audio532639 instance. Its
 * pending fetch task and item are cleared, the track info fields are filled, and dialog 3 is
 * swapped for dialog 2. Title and description come from the item. A null TrackInfo2 leaves artist,
 * album and year empty.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532639TrackInfoCallback
    implements TrackInfoCallback
{

    Audio532639TrackInfoCallback(Audio532639 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        if(trackInfo2 != null)
        {
            audio.trackInfoArtist = trackInfo2.artist;
            audio.trackInfoAlbum = trackInfo2.album;
            audio.trackInfoYear = trackInfo2.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

    final Audio532639 audio;
    final AudioItem item;
}
