package com.belletix.laguwajibnasionalindonesia;

final class Audio532639$17
    implements TrackInfoCallback
{

    Audio532639$17(Audio532639 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo2)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio532639.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // When no info arrives, artist, album and year are set to empty strings, so dialog 2 shows
        // only the item's title and description.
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
        Audio532639.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio532639.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio532639 audio;
    final AudioItem item;
}
